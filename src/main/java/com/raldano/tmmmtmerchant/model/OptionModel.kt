/*
 * Groups an option's names, id, mandatory and multi flags and its ValueModel list into one
 * Serializable object.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

data class OptionModel(
    var option: String? = null,
    var arOption: String? = null,
    var _id: String? = null,
    var isMandatory: Boolean? = false,
    var isMulti: Boolean? = false,
    var values: List<ValueModel>? = null

) : Serializable
