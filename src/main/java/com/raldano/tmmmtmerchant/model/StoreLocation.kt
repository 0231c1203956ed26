/*
 * Wraps a store location as a nullable, mutable list of Double values.
 */
package com.raldano.tmmmtmerchant.model

data class StoreLocation (var storeLocation: MutableList<Double>?)
