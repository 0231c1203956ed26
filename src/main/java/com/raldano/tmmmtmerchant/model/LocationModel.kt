/*
 * Serializable pair of a type string and a mutable list of coordinates.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

data class LocationModel
(
    val type: String? = null,
    val coordinates: MutableList<Double>? = null
) : Serializable
