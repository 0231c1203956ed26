/*
 * Maps user roles to the type strings that Config stores. getUserType turns such a string back
 * into a constant.
 */
package sa.raldano.pushservice.enums

enum class UserType(val type:String) {
    USER("user"),
    DRIVER("driver"),
    MERCHANT("merchant"),
    RESTAURANT_CHEF("res-chef"),
    STHAT_CAPTAIN("CAPTAIN"),
    STHAT_USER("USER");

    companion object{
        /**
         * Case-sensitive: "CAPTAIN" gives STHAT_CAPTAIN, but "captain" matches nothing and falls
         * back to USER.
         */
        fun getUserType(type:String): UserType {
            for (item in values()){
                if (item.type==type){
                    return item
                }
            }
            return USER
        }
    }
}
