/*
 * Groups a nullable list of history records with a nullable numeric balance.
 */
package com.raldano.tmmmtmerchant.model

data class TranscationModel (
    var history:List<TranscationHistoryModel>?,
    var curwaltbal:Double?
    )
