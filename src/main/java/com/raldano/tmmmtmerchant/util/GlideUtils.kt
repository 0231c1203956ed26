/*
 * Starts a Glide load into an anonymous SimpleTarget whose onResourceReady forwards the resource
 * and transition to the caller's lambda, then returns that target.
 */
package com.raldano.tmmmtmerchant.util

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

inline fun <T> RequestBuilder<T>.simpleTarget(crossinline onResourceReady: (T, Transition<in T>?) -> Unit): SimpleTarget<T> {
    return into(object : SimpleTarget<T>() {
        override fun onResourceReady(resource: T, transition: Transition<in T>?) {
            onResourceReady(resource, transition)
        }
    })
}
