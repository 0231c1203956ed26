/*
 * Nine positions: the four sides, the four corners, and CENTER.
 */
package com.raldano.tmmmtmerchant.enums

enum class Direction {
    TOP,
    TOP_RIGHT,
    RIGHT,
    BOTTOM_RIGHT,
    BOTTOM,
    BOTTOM_LEFT,
    LEFT,
    TOP_LEFT,
    CENTER
}
