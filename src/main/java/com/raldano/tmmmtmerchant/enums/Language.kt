/*
 * Ties each Language constant to a code string and looks constants up by that code.
 */
package com.raldano.tmmmtmerchant.enums

enum class Language(val code: String) {
    English("EN"), ARABIC("AR"), UNDEFINED("undefined");

    companion object {
        /**
         * The match on code is exact and case-sensitive, so "en" or any unknown code gives
         * UNDEFINED.
         */
        fun getLanguage(lang: String): Language {
            for (language in values()) {
                if (lang == language.code) {
                    return language
                }
            }
            return UNDEFINED
        }
    }
}
