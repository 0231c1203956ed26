package com.raldano.tmmmtmerchant.geo

import android.annotation.SuppressLint
import android.app.Activity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

/**
 * Finds the device's current location once. The caller holds the location permission.
 */
class LocationFinder(private val activity: Activity) {

    /**
     * Hands the last known location to the listener; nothing is delivered while none is known.
     */
    @SuppressLint("MissingPermission")
    fun find(listener: (LatLng) -> Unit) {
        LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener(activity) { location ->
            if (location != null) listener(LatLng(location.latitude, location.longitude))
        }
    }
}
