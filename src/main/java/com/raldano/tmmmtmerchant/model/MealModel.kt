/*
 * Groups a meal's optional package, size and type lists with a mandatory flag that defaults to
 * false.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

data class MealModel(val packages: List<PackageModel>? = null,
                     val sizes: List<SizeModel>? = null,
                     val types: List<TypeModel>? = null,
                     val isMandatory: Boolean? = false) : Serializable
