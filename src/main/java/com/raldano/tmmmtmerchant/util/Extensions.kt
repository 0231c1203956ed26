/*
 * Top-level Kotlin helpers used across the app: toasts, Gson-based JSON conversion, delayed
 * actions, view inflation, null and exception chaining, parsing of UTC timestamp strings, API
 * error handling, multipart upload parts and RecyclerView click hookups. The functions share no
 * state. Each call builds its own Gson, SimpleDateFormat or Handler. Error handling goes either to
 * showSessionExpiredDialog, which ends in logout, or to the activity's snackbar helpers.
 */
package com.raldano.tmmmtmerchant.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.warehouse.Constants
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * A null message is only logged under the "Debug" tag, so callers may pass nullable strings.
 */
fun Context.toast(message: String?) {
    message?.let {
        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
    } ?: Log.d(
        "Debug",
        "toast message is null"
    )
}

fun Context.toast(message: Int) {
    this.toast(getString(message))
}

fun <T> T.toJson(): String = Gson().toJson(this)

/**
 * Round-trips through Gson's string form, so the JSONObject holds only the fields Gson serializes.
 */
fun <T> T.toJSONObject() = JSONObject(this.toJson())

/**
 * Parses this.toString() as JSON; T is reified so its class can be handed to Gson.
 */
private inline fun <reified T> Any.toGson(): T = Gson().fromJson(this.toString(), T::class.java)


/**
 * Without mainLooper, Handler() binds to the calling thread's Looper, so that thread needs one.
 * The delay is in milliseconds.
 */
fun delayAction(delay: Long, mainLooper: Boolean = false, action: () -> Unit) {
    if (mainLooper) Handler(Looper.getMainLooper()).postDelayed({ action() }, delay)
    else Handler().postDelayed({ action() }, delay)
}

/**
 * attachToRoot is false: the parent only supplies layout params, and the caller adds the view.
 */
fun Context.inflate(@LayoutRes id: Int, viewGroup: ViewGroup?) =
    LayoutInflater.from(this).inflate(id, viewGroup, false)!!

fun ViewGroup.inflate(@LayoutRes id: Int) = LayoutInflater.from(this.context).inflate(id, this, false)!!

/**
 * Multiplies by density and truncates, e.g. 10 at density 2.0 gives 20.
 */
fun Int.toPixel() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Divides by density and truncates, e.g. 25 at density 2.0 gives 12.
 */
fun Int.toDp() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Returns the caught exception, or null on success, so a call can be chained with the exception
 * infix below.
 */
inline fun tryThis(block: () -> Unit): Exception? {
    return try {
        block()
        null
    } catch (e: Exception) {
        e
    }
}



inline infix fun Exception?.exception(exception: (Exception) -> Unit) {
    this?.let {
        exception(it)
    }
}

/**
 * Returns true when block ran and false for a null receiver.
 */
inline infix fun <T> T?.ifNotNull(block: (T) -> Unit) = this?.let {
    block(this)
    true
} ?: false

inline infix fun <T> T?.ifNull(block: () -> Unit) = this?.let {
    false
} ?: run {
    block()
    true
}

/**
 * Treats empty like null, and block receives the non-null value.
 */
inline infix fun <T : CharSequence> T?.ifNotNullOrEmpty(block: (T) -> Unit): Boolean = if (this != null && this.isNotEmpty()) {
    block(this)
    true
} else {
    false
}


/**
 * CLEAR_TASK only takes effect together with NEW_TASK, so the started activity becomes the root of
 * a fresh task.
 */
fun Intent.addClearTaskFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

fun Intent.addClearTopFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)


/**
 * Parses with the English locale but formats with the device locale. Any failure yields an empty
 * string.
 */
inline fun String.formatDate(srcFormat: String, destFormat: String) = try {
    SimpleDateFormat(srcFormat, Locale.ENGLISH).parse(this).run {
        SimpleDateFormat(destFormat, Locale.getDefault()).format(this)
    }
}catch (e:Exception){
    ""
}

/**
 * Input is read as UTC, but output uses the default time zone, e.g. 03:04 UTC with "HH:mm" on a
 * UTC+2 device gives "05:04".
 */
inline fun String.formatUTC(destFormat: String) = try {
    val utc = TimeZone.getTimeZone("UTC")
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
    sdf.timeZone = utc
    val gc = GregorianCalendar(utc)
    gc.time = sdf.parse(this)
    SimpleDateFormat(destFormat, Locale.ENGLISH).format(gc.time)
}catch (e:Exception){
    ""
}

/**
 * Unparseable input falls back to the current time instead of throwing.
 */
inline fun String.utcToDate(): Date = try {
    val utc = TimeZone.getTimeZone("UTC")
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
    sdf.timeZone = utc
    sdf.parse(this)
}catch (e:Exception){
    Date()
}

/**
 * The formatter keeps the default time zone, so the literal Z is ignored and the time is read as
 * local.
 */
inline fun String.toDate(): Date = try {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)

    sdf.parse(this)
}catch (e:Exception){
    Date()
}


val Any.TAG: String
    get() {
        return this::class.java.simpleName
    }


fun LatLng?.isValid(): Boolean = this != null && this.latitude != 0.0 && this.longitude != 0.0


/**
 * The two session codes open the expiry dialog, and any other code shows its mapped message. A
 * null response or errorCode reaches showSomethingWrong.
 */
fun ErrorResponse?.handle(activity: Activity) {
    val error=this?.errorCode?.let {
        when (it) {
            // These error codes mean the session has expired
            Constants.ERROR_CODE_SESSION_EXPIRED_ONE, Constants.ERROR_CODE_SESSION_EXPIRED_TWO -> showSessionExpiredDialog(activity)
            else -> {
                activity.showNegativeSnackBar(activity.getErrorMessage(it))
            }
        }
        // Marks that a message was shown, so the generic fallback below is skipped.
        true
    } ?:false
    if(!error)activity.showSomethingWrong()
}

fun showSessionExpiredDialog(activity: Activity){
    activity.alert {
        title = activity.getString(R.string.str_sorry)
        message = activity.getString(R.string.msg_session_expired_login_again)
        positiveButton(activity.getString(R.string.str_ok)) {
            activity.logout()
        }

    }.show()
}

/**
 * Converts seconds to milliseconds, e.g. 5 gives 5000; null gives 0.
 */
fun Int?.secToMillis(): Long {
    this?.let {
        return (this * 1000).toLong()
    } ?: return 0
}

fun LatLng?.openGoogleMap(context: Context): Unit {
    this?.let {
        val uri = Uri.parse("geo:" + it.latitude + "," + it.longitude )
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // absent.
        mapIntent.setPackage("com.google.android.apps.maps")
        context.startActivity(mapIntent)
    } ?: logE("Unable to open google map => LatLng is null")
}

/**
 * apply() writes asynchronously, unlike commit().
 */
inline fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit) {
    edit().apply(block).apply()
}

/**
 * Each element becomes its string form; null elements become "null".
 */
fun <T> listToArray(list: List<T>): Array<String?> {
    return Array(list.size) { "${list[it]}" }
}

/**
 * The file goes under the form field "imgFile" with its own name.
 */
fun createMultipart(path:String?): MultipartBody.Part{
    val file = File(path)
    val partFile = RequestBody.create(MediaType.parse("image/*"), file)
    return MultipartBody.Part.createFormData("imgFile", file.name, partFile)
}

/**
 * An empty path yields null so callers can omit the part; filePath is the form field name.
 */
fun createStoreMultipart(path:String,filePath:String): MultipartBody.Part? =
   if(path.isEmpty())null else{
       val file = File(path)
       val partFile = RequestBody.create(MediaType.parse("image/*"), file)
       MultipartBody.Part.createFormData(filePath, file.name, partFile)
   }


fun RecyclerView.affectOnItemClick(listener: RecyclerItemClickListener.OnClickListener) =
    addOnChildAttachStateChangeListener(
        RecyclerItemClickListener(this, listener, null)
    )

fun RecyclerView.affectOnLongItemClick(listener: RecyclerItemClickListener.OnLongClickListener) =
    addOnChildAttachStateChangeListener(
        RecyclerItemClickListener(this, null, listener)
    )

/**
 * The single-listener variants above pass null for the unused slot.
 */
fun RecyclerView.affectOnItemClicks(
    onClick: RecyclerItemClickListener.OnClickListener,
    onLongClick: RecyclerItemClickListener.OnLongClickListener
) = addOnChildAttachStateChangeListener(
    RecyclerItemClickListener(this, onClick, onLongClick)
)


/**
 * Unlike tryThis, prints the stack trace and swallows the exception, so the caller cannot react.
 */
fun tryCatch(block : ()->Unit){
    try {
        block()
    }catch (e:Exception){e.printStackTrace()}
}

fun <T> T?.isNotNull()=this!=null
