/*
 * Wraps the list of collection details in one data field.
 */
package com.raldano.tmmmtmerchant.model

data class CollectionsListModel(val data: List<CollectionsDetailModel> )
