package sa.raldano.pushservice.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

import sa.raldano.pushservice.manager.PreferenceManager

/**
 * Util functions
 */

/**
 * Converts [String] json to a beautified one
 */
fun String.beautifyJson(): String {
    // Malformed JSON makes the parser throw rather than return the input.
    return GsonBuilder()
            .setPrettyPrinting()
            .create()
            .toJson(JsonParser().parse(this))
}

/**
 * Converts a [Map] to json [String]
 */
fun <Key, Value> Map<Key, Value>.toJson(): String {
    return GsonBuilder()
            .create()
            .toJson(this)
}

/**
 * Current timestamp in seconds
 */
fun getCurrentTimeStamp(): Long {
    // Integer division truncates, e.g. 1999 ms gives 1.
    return System.currentTimeMillis() / 1000
}

/**
 * Converts a object to a json [String]
 */
fun <T> T.toJson(): String {
    return Gson().toJson(this)
}

/**
 * Converts a json to a object
 */
private inline fun <reified T> String.fromJson(): T {
    // T::class.java loses generic arguments, so nested generic types are not restored.
    return Gson().fromJson(this, T::class.java)
}

/**
 * New [PreferenceManager] for the context
 */
val Context.preferenceManager: PreferenceManager
    get() = PreferenceManager(this)
