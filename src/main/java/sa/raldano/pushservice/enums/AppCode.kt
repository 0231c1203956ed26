/*
 * Lists the client app kinds, each with a short code string, and maps a code back to its constant,
 * falling back to ANDROID_USER.
 */
package sa.raldano.pushservice.enums

enum class AppCode(val code: String) {
    ANDROID_USER("au"),
    ANDROID_DRIVER("ad"),
    ANDROID_MERCHANT("am"),
    ANDROID_CHEF("ac"),
    IPHONE_USER("iu"),
    IPHONE_DRIVER("id"),
    IPHONE_MERCHANT("im"),
    IPHONE_CHEF("ic"),
    STHAT_USER("AU"),
    ANDROID_CAPTAIN("AC");


    companion object {
        /**
         * Matching is exact and case-sensitive: "AU" gives STHAT_USER, "au" gives ANDROID_USER.
         */
        fun getAppCode(code: String): AppCode {
            for (item in values()) {
                if (item.code == code) {
                    return item
                }
            }
            return ANDROID_USER
        }
    }
}
