/*
 * Ties each build environment to a base URL, which Config stores in place of the enum.
 * getBuildType maps that URL back to its constant.
 */
package sa.raldano.pushservice.enums

enum class BuildType(val baseUrl: String) {
    DEV("https://dev.pushhost.example/"),
    BETA("https://beta.pushhost.example/"),
    LIVE("https://api.pushhost.example/"),
    STHAT_DEV("https://dev.partnerhost.example/"),
    STHAT_BETA("https://beta.partnerhost.example/"),
    STHAT_LIVE("https://api.partnerhost.example/");

    companion object {
        /**
         * Exact string match, trailing slash included; any URL not listed, including one without
         * the slash, returns LIVE.
         */
        fun getBuildType(baseUrl: String): BuildType {
            for (item in values()) {
                if (item.baseUrl == baseUrl) {
                    return item
                }
            }
            return LIVE
        }
    }
}
