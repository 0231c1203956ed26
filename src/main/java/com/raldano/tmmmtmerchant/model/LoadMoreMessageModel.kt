/*
 * Carries convId and before; data is mutable and starts null.
 */
package com.raldano.tmmmtmerchant.model

import java.util.ArrayList

data class LoadMoreMessageModel
(
        val convId: String?,
        val before: String?,
        var data: ArrayList<MessageModel>? = null
)
