/*
 * Holds the app's fixed values as compile-time constants in a companion object: response status
 * and error codes, order, chat and push type codes, intent keys, storage bucket names and base
 * addresses, request codes and screen identity numbers. Callers read them through the class name,
 * and const val values are inlined where used, so changing one means recompiling its callers.
 */
package com.raldano.tmmmtmerchant.warehouse

/**
 * The empty constructor lets instances be made, but they carry nothing; every value lives in the
 * companion.
 */
class Constants() {
    companion object {

        const val WEB_URL : String = "https://merchant.example"
        const val APP_CODE : String = "am"
        const val STATUS_SUCCESS: String = "success"
        const val STATUS_ERROR: String = "error"


        /**
         * Two distinct codes both mark an expired session, so a check has to accept either one.
         */
        const val ERROR_CODE_SESSION_EXPIRED_ONE : String = "4004"
        const val ERROR_CODE_SESSION_EXPIRED_TWO : String = "4003"


        // order status
        const val ORDER_STATUS_NEW : String = "DACC"
        /**
         * Order states are short uppercase codes, and string equality is case-sensitive, so a
         * lowercase value would not match.
         */
        const val ORDER_STATUS_FINISHED : String = "FIN"
        const val ORDER_STATUS_CANCELLED : String = "CAN"

        // bool status
        const val IS_BOOL_TRUE : String = "true"
        const val IS_BOOL_FALSE : String = "false"
        const val CURRENCY_SAR : String = "SAR"
        const val FLAVOUR_LIVE : String = "live"

        // navigate pages
        const val KEY_NAVIGATE_PAGE : String = "key.navigate.page"
        const val VALUE_NAVIGATE_PAGE : String = "value.home.activity"

        const val KEY_ADDRESS_LAT_LNG : String = "Key.address.lat.lng"


        //chat variables
        const val MESSAGE_TYPE_TEXT = "0"
        /**
         * Message types are numeric strings, not Ints, so they must be compared as text: "1"
         * matches but the number 1 does not.
         */
        const val MESSAGE_TYPE_VOICE = "1"
        const val MESSAGE_TYPE_IMAGE = "2"
        const val MESSAGE_TYPE_LOCATION = "3"
        const val CHAT_USER = "200"
        const val CHAT_CAPTAIN = "300"

        // one signal constant
        const val ONE_SIGNAL_KEY_PKID = "pkid"
        const val ONE_SIGNAL_KEY_STATUS = "status"
        const val ONE_SIGNAL_VALUE_ON = "ON"


        /// push type in notification
        const val PUSH_TYPE_TRUCK_LOADED : String = "truck_loaded"
        /**
         * Push types are lowercase strings matched exactly; most are one word, but truck_loaded,
         * order_cancelled and order_expired use underscores.
         */
        const val PUSH_TYPE_LIVE_CHAT : String = "livechat"
        const val PUSH_TYPE_READY : String = "foodready"
        const val PUSH_TYPE_CHAT : String = "chat"
        const val PUSH_TYPE_NEW_ORDER : String = "neworderreq"
        const val PUSH_TYPE_ORDER_ENDED : String = "orderended"
        const val PUSH_TYPE_FORCE_LOGOUT : String = "forcelogout"
        const val PUSH_TYPE_ORDER_CANCELLED : String = "order_cancelled"
        const val PUSH_TYPE_ORDER_EXPIRED : String = "order_expired"
        const val PUSH_TYPE_BANNER : String = "promotion"
        const val PUSH_TYPE_OFFLINE : String = "offline"

        /**
         * The voice value is a full base address ending in a slash, so an object key can be
         * appended directly, while the next one holds only a bucket name.
         */
        const val URL_STHAT_CHAT_VOICE : String = "https://s3-eu-west-1.amazonaws.com/example-audio-msg-bucket/"
        const val URL_STHAT_CHAT_IMG : String = "example-picture-bucket"
        const val BUCKET_STHAT_AUDIO : String = "example-audio-msg-bucket"
        const val LANGUAGE_ENGLISH : String = "en"
        const val USER_TYPE : String = "MERCHANT"

        /**
         * Slashes at both ends let it sit between a storage root and a file name without adding
         * separators.
         */
        const val PATH_AUDIO_DIR : String = "/sthat/Audio/"

        const val MY_S3_STORE_PAY_COMISSION : String = "bankreceipts"
        const val MY_S3_STORE_PICTURE_BUCKET : String = "example-merchant-stores"


        const val REQUEST_CODE_RECIEPT: Int = 2004

        const val REQUEST_CODE_CREATE_PRODUCT_IMAGE: Int = 2010
        const val REQUEST_CODE_SHOP_LICENSE: Int = 2002
        const val REQUEST_CODE_NATIONAL_ID: Int = 2001
        const val REQUEST_CODE_OTHER_LICENSE: Int = 2003
        const val REQUEST_CODE_PRODUCT_IMAGE: Int = 2004
        const val REQUEST_CODE_STORE_LOGO: Int = 2005
        const val REQUEST_CODE_WALLPAPER: Int = 2006



        /**
         * These API addresses end with a slash, unlike the categories one, so path parts are
         * appended directly to them.
         */
        const val SET_PRICE_CARD: String = "https://napi2.merchant.example/api/v3/rates/"
        const val CITY_NAMES_URL: String = "https://napi2.merchant.example/api/v1/city/provinces/"
        const val BANK_NAMES_URL: String = "https://napi2.merchant.example/api/v1/bank/"
        const val GET_STORE_CATEGORIES_NODE: String = "https://napi2.merchant.example/api/v2/categories/merchant"
        /**
         * Identity numbers are plain Ints, all multiples of ten from 10 to 80.
         */
        const val STORE_CATEGORIES_IDENTITY: Int = 60
        const val STORE_IDENTITY_EDIT: Int = 20
        const val STORE_IDENTITY_ADD: Int = 10
        const val STORE_MAP_IDENTITY: Int = 70
        const val STORE_WORK_TIME_IDENTITY: Int = 80

        // sub store call values
        const val NEW_PRODUCT_WALLET: String = "wallet"
        const val NEW_PRODUCT_CASH: String = "cash"

        const val INSTAGRAM_URL: String = "https://www.instagram.com/examplemerchant"
        const val TWITTER_URL: String = "https://twitter.com/ExampleMerchant"
        const val RALDANO_URL: String = "https://play.google.com/store/search?q=examplemerchant&c=apps&authuser"
        const val STORE_CODE_LINK: String = "http://merchant.example/store/"
        /**
         * A java.text date pattern: abbreviated day name, two-digit day, full month name and
         * four-digit year, with the language set by the formatter's locale.
         */
        const val DATE_FORMAT_WITH_DAY: String = "E, dd MMMM yyyy"
        const val URL_TERMS_AND_CONDITIONS: String = "https://merchant.example/Eng/Terms"
        const val RALDANO_BANK_URL: String = "https://merchant.example/banks/"

        /**
         * Bucket base addresses end with a slash so a stored file name can be appended to form its
         * full address.
         */
        const val MY_S3_PRODUCT_BUCKET: String = "https://s3-eu-west-1.amazonaws.com/example-food-bucket/"
        const val MY_S3_PICTURE_BUCKET: String = "https://s3-eu-west-1.amazonaws.com/example-restaurant-bucket/"
        const val CS_PICTUREBUCKET: String = "https://s3-eu-west-1.amazonaws.com/example-picture-bucket/"
        const val URL_RALDANO_MERCHANT_PLAY_STORE: String = "https://play.google.com/store/apps/details?id=com.example.merchant&hl=en_US"


    }


}
