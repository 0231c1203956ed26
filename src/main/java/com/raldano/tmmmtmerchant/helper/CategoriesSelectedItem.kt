/*
 * Callback receiving the chosen category, passed as a String named position.
 */
package com.raldano.tmmmtmerchant.helper

interface CategoriesSelectedItem {
    fun selectedCategories(position: String)
}
