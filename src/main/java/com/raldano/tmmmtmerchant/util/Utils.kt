/*
 * Top-level helpers shared across the app: they toggle view state and clear text fields, log
 * through Logger, format durations and dates, parse URL query strings, build map intents and
 * bounds, and turn an order history model into a flat list of order items. Most functions are
 * stateless. The exceptions are `smartSearch`, a single instance shared by all callers, and
 * `serviceApi` and `merchantPkid`, which read the REST adapter and the stored user profile each
 * time they are called.
 */
package com.raldano.tmmmtmerchant.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.model.OrderItemModel
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.warehouse.ServiceApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

fun enableV(vararg views: View) {
    for (view in views) {
        view.isEnabled = true
    }
}

fun disableV(vararg views: View) {
    for (view in views) {
        view.isEnabled = false
    }
}

fun goneV(vararg views: View) = views.forEach { it.visibility = View.GONE }

fun visibleV(vararg views: View) = views.forEach { it.visibility = View.VISIBLE }

fun invisibleV(vararg views: View) = views.forEach { it.visibility = View.INVISIBLE }

fun clearFields(clearFocus: Boolean, vararg editTexts: EditText) {
    for (editText in editTexts) {
        editText.setText("")
        if (clearFocus) {
            editText.clearFocus()
        }
    }
}

/**
 * Same as the vararg overload, for callers that already hold a List.
 */
fun clearFields(clearFocus: Boolean, editTexts: List<EditText>) {
    for (editText in editTexts) {
        editText.setText("")
        if (clearFocus) {
            editText.clearFocus()
        }
    }
}

/**
 * Run the function if the SDK Version of device is Lollipop or above
 */
inline fun aboveLollipop(block: () -> Unit) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            block()
            // The Boolean result lets callers chain `otherwise` to run a fallback block on older
            // devices.
            true
        } else {
            false
        }

/**
 * Runs the block when the receiver is false
 */
infix inline fun Boolean.otherwise(block: () -> Unit) {
    if (!this) {
        block()
    }
}

/**
 * Rebuilt on each read from system properties and Build fields, so it always reflects the running
 * device.
 */
val deviceInfo
    get() = "OS (kernel): ${System.getProperty("os.version")}" +
            "(${Build.VERSION.INCREMENTAL})\n API: ${Build.VERSION.SDK_INT}\n " +
            "Arch: ${System.getProperty("os.arch", "")}\n " +
            "Device: ${Build.DEVICE}\n Model (Product): " +
            "${Build.MODEL}(${Build.PRODUCT})"

fun getFourSquareVersion(): String {
    // Returns today's date as yyyyMMdd, with a fixed English locale so digits are never localised.
    val sdf = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
    val c = Calendar.getInstance()
    return sdf.format(c.time)
}

/**
 * A null coordinate falls back to 0.0, so a missing position maps to (0, 0) rather than throwing.
 */
fun createLatLng(lat: Double?, lng: Double?) = LatLng(lat ?: 0.0, lng ?: 0.0)

fun getQueriesFromUrl(url: String): Map<String, String> {
    val queryPairs = HashMap<String, String>()
    // Any parse failure is swallowed and the map is returned with whatever was collected so far,
    // which is often empty.
    try {
        val uri = Uri.parse(url)
        val paramNames = uri.queryParameterNames

        paramNames.forEach { paramName ->
            val queryValue = uri.getQueryParameter(paramName)
            queryPairs[paramName] = queryValue
        }
    } catch (e: Exception) {
    }
    return queryPairs
}


fun logD(message: String?, vararg args: Any) {
    // With no format args the message is passed through unchanged, even when null. Otherwise a
    // null message is replaced with "Null" before formatting.
    if (args.isEmpty()) {
        Logger.d(message)
    } else {
        Logger.d(message?: "Null", *args)
    }

}


fun logI(message: String?, vararg args: Any) {
    Logger.i(message?: "Null", *args)
}

fun logE(message: String?, vararg args: Any) {
    Logger.e(message?: "Null", *args)
}


val smartSearch = SmartSearch()

val serviceApi: ServiceApi
    get() = RestAdapter.serviceApi

fun merchantPkid(): String {
    val profile = getUserProfileFromDB()
    return profile?.pkid.toString()
}

fun getMillsToHHMMSS(millis: Long): String {
    // Hours wrap at 24, e.g. 90061000 ms (25h 1m 1s) gives "01:01:01".
    val hr = TimeUnit.MILLISECONDS.toHours(millis).toInt() % 24
    val min = TimeUnit.MILLISECONDS.toMinutes(millis).toInt() % 60
    val sec = TimeUnit.MILLISECONDS.toSeconds(millis).toInt() % 60
    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hr, min, sec)
}

fun getMillisToMMSS(millis: Long): String {
    // Minutes are not wrapped, e.g. 125000 ms gives "2:05" and 3725000 ms gives "62:05".
    val sec = millis / 1000
    val min = sec / 60
    val remSec = sec % 60
    return "$min:${String.format(Locale.ENGLISH, "%02d", remSec)}"
}

inline fun millisToHrMinSec(millis: Long, divHour: String = ":", divMin: String = ":", divSec: String = ""): String {
    val hr = TimeUnit.MILLISECONDS.toHours(millis).toInt() % 24
    val min = TimeUnit.MILLISECONDS.toMinutes(millis).toInt() % 60
    val sec = TimeUnit.MILLISECONDS.toSeconds(millis).toInt() % 60
    // The hour field is dropped when it is zero, so under an hour only minutes and seconds are
    // shown.
    return if (hr == 0) {
        String.format(Locale.ENGLISH, "%02d$divMin %02d$divSec", min, sec)
    } else {
        String.format(Locale.ENGLISH, "%02d$divHour%02d$divMin%02d$divSec", hr, min, sec)
    }
}

/**
 * Funs for opening the google maps
 */
fun openGoogleMap(context: Context, latLng: LatLng) {
    val uri = Uri.parse("geo:${latLng.latitude},${latLng.longitude}?q=${latLng.latitude},${latLng.longitude}")
    openGoogleMap(context, uri)
}

/**
 * Expects a "lat,lng" string, which is used both as the geo point and as the query.
 */
fun openGoogleMap(context: Context, latLng: String) {
    val uri = Uri.parse("geo:$latLng?q=$latLng")
    openGoogleMap(context, uri)
}

fun openGoogleMap(context: Context, uri: Uri) {
    val mapIntent = Intent(Intent.ACTION_VIEW, uri)
    mapIntent.setPackage("com.google.android.apps.maps")
    // If the Google Maps app cannot handle the intent, nothing happens and no error is raised.
    if (mapIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(mapIntent)
    }
}

fun createLatLngBoundOnLocation(location: LatLng): LatLngBounds? {
    // Builds a box one degree each way around the location, e.g. (10, 20) gives SW (9, 19) and NE
    // (11, 21).
    val northEast = LatLng(location.latitude + 1, location.longitude + 1)
    val southWest = LatLng(location.latitude - 1, location.longitude - 1)

    return LatLngBounds.builder()
            .include(northEast)
            .include(southWest)
            .build()
}

fun generateAuthToken(countryCode: String?, mobileNumber: String?): String {
    try {
        // Null inputs are interpolated as "null". Any exception from the hash call yields an empty
        // token.
        return "$countryCode-$mobileNumber-u-${SHAGenerator.SHA1(mobileNumber)}"
    } catch (e: Exception) {
        return ""
    }
}

/**
 * A new list holding a shallow copy of each element
 */
fun ArrayList<PublicProductModel>.cloneList(): ArrayList<PublicProductModel> {
    val list = ArrayList<PublicProductModel>()
    for (i in this) {
        list.add(i.copy())
    }
    return list
}

fun getOrderItemList(orderModel: OrderHistoryModel?): ArrayList<OrderItemModel> {
    val list = ArrayList<OrderItemModel>()

    // Items and the per-product lists (costs, quantities, notes, options, meals) are parallel and
    // read by the same index i, so each list present must be at least as long as items.
    orderModel?.products?.items?.let { itemList ->
        for (i in 0 until itemList.size) {
            val orderItem = OrderItemModel()
            orderItem.arDescription = itemList[i].arProdDescription;
            orderItem.arName = itemList[i].arName;
            orderItem.enDescription = itemList[i].prodDescription;
            orderItem.enName = itemList[i].name;
            orderItem.id = itemList[i]._id;
            orderItem.orderId = orderModel?.id;
            orderItem.cost = orderModel?.products?.productCosts?.get(i)
            orderItem.originalCost = orderModel?.products?.originalProductCosts?.get(i)
            orderItem.quantity = orderModel?.products?.quantities?.get(i)
            orderItem.productNotes = orderModel?.products?.productNotes?.get(i)
            // Missing options become an empty list so callers never see null here.
            orderItem.options = orderModel?.products?.options?.get(i)  ?: ArrayList()
            orderItem.meal = orderModel?.products?.meals?.get(i)
            orderItem.offer = itemList[i].offer
            // Flags a discount when the original cost exceeds the charged cost, with nulls counted
            // as 0.0, e.g. original 10.0 and cost 8.0 gives true.
            orderItem.isCostOffer = (orderModel?.products?.originalProductCosts?.get(i) ?: 0.0) > (orderModel?.products?.productCosts?.get(i) ?: 0.0)
            list.add(orderItem);

        }
    }

    return list
}

/**
 * Applies the percentage that firstChange is of firstTotal to secondTotal
 */
fun getDifferenceValue(firstTotal: Int, firstChange: Int, secondTotal: Int): Double {
    // Example: firstTotal 200, firstChange 50, secondTotal 80 gives 25% and returns 20.0. A zero
    // firstTotal produces Infinity or NaN.
    val firstSold = firstChange.toDouble() / firstTotal * 100.0
    return secondTotal / 100.0 * firstSold

}
