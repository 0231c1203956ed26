/*
 * Three view visibility states, named like the Android View constants.
 */
package com.raldano.tmmmtmerchant.enums

enum class Visibility {
    VISIBLE,
    GONE,
    INVISIBLE
}
