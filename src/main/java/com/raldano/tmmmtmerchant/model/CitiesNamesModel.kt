/*
 * Wraps a nullable list of Cities, and that list is a mutable ArrayList.
 */
package com.raldano.tmmmtmerchant.model

data class CitiesNamesModel(
    val cities: ArrayList<Cities>?
)
