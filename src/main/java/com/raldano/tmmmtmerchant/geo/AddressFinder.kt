/*
 * Turns coordinates into address details and address text into coordinates with the platform
 * Geocoder, each time asking for at most one match and reading the first. The coordinates given at
 * construction are what find reverse-geocodes, while the other methods take their input as
 * arguments. find and both findLatLng methods look up in an Anko background task and deliver on
 * the UI thread, but checkSameCityByLatLng blocks its caller. Callbacks fire only when a lookup
 * returns a result.
 */
package com.raldano.tmmmtmerchant.geo

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.raldano.tmmmtmerchant.model.AddressPostModel
import com.raldano.tmmmtmerchant.model.PlaceModel
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddressFinder {

    private val TAG = AddressFinder::class.java.simpleName

    private lateinit var context: Context
    /**
     * Null coordinates from either constructor fall back to 0.0, and the context-only constructor
     * leaves both at 0.0, so find then looks up latitude 0, longitude 0.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context, latLng: LatLng?) {
        this.context = context
        this.latitude = latLng?.latitude ?: 0.0
        this.longitude = latLng?.longitude ?: 0.0
    }

    constructor(context: Context, latitude: Double?, longitude: Double?) {
        this.context = context
        this.latitude = latitude ?: 0.0
        this.longitude = longitude ?: 0.0
    }

    /**
     * Fills and hands back the same placeModel instance it was given, and the default builds a
     * fresh one per call. city and locality both receive the locality, and state and adminArea
     * both receive the admin area.
     */
    fun find(placeModel: PlaceModel = PlaceModel(), listener: (PlaceModel) -> Unit) {
        // The try only covers starting the task, so an exception inside the background block, such
        // as an empty result list, does not reach this catch.
        try {
            doAsync {
                val geocoder = Geocoder(context, Locale.getDefault())
                val addressList = geocoder.getFromLocation(latitude
                        , longitude, 1)

                val address = addressList[0]
                placeModel.address = address.getAddressLine(0)
                placeModel.city = address.locality
                placeModel.state = address.adminArea
                placeModel.country = address.countryName
                placeModel.locality = address.locality
                placeModel.subLocality = address.subLocality
                placeModel.adminArea = address.adminArea
                placeModel.postalCode = address.postalCode
                placeModel.latitude = latitude
                placeModel.longitude = longitude

                uiThread {
                    listener(placeModel)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun findLatLng(address: String?, onLocationUpdate: (LatLng) -> Unit) {
        try {

            // The lookup runs in the background and onLocationUpdate on the UI thread.
            doAsync {
                val geocoder = Geocoder(context)
                val geocodeResults = geocoder.getFromLocationName(address, 1)

                // An empty result throws here and ends the task, so onLocationUpdate is not
                // called.
                val lat = geocodeResults[0].latitude
                val lng = geocodeResults[0].longitude

                val latLng = LatLng(lat, lng)

                uiThread { onLocationUpdate(latLng) }
            }

        } catch (e: Exception) {
            // Lookup failures are ignored.
        }
    }

    fun findLatLng(addressPostModel: AddressPostModel, onLocationUpdate: (AddressPostModel) -> Unit) {
        try {

            // Kotlin templates print null fields as the text null, so addressLine2 Block B, city
            // Springfield and a null state give Block B, Springfield, null.
            val address = "${addressPostModel.addressLine2}, ${addressPostModel.city}, ${addressPostModel.state}"
            doAsync {
                val geocoder = Geocoder(context)
                val geocodeResults = geocoder.getFromLocationName(address, 1)

                val lat = geocodeResults[0].latitude
                val lng = geocodeResults[0].longitude

                // The coordinates are written into the model as decimal text, and that same model
                // is passed back.
                addressPostModel.latitude = "$lat"
                addressPostModel.longitude = "$lng"

                uiThread { onLocationUpdate(addressPostModel) }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun checkSameCityByLatLng(fromLatLng: LatLng,
                              toLatLng: LatLng,
                              callBack: (Boolean) -> Unit) {
        // Runs both lookups on the caller's thread and waits for them, and callBack is skipped
        // when either lookup yields nothing or fails.
        try {

            val geocoder = Geocoder(context, Locale.getDefault())
            val fromAddressList = geocoder.getFromLocation(fromLatLng.latitude
                    , fromLatLng.longitude, 1)
            val toAddressList = geocoder.getFromLocation(toLatLng.latitude
                    , toLatLng.longitude, 1)

            val fromAddress = fromAddressList[0]
            val toAddress = toAddressList[0]

            // Two null localities compare equal, so points with no resolved city count as the same
            // city.
            val isSameCity = fromAddress.locality ==
                    toAddress.locality

            callBack(isSameCity)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
