/*
 * GoogleMap helpers that centre on a point at a fixed zoom of 16.5, either jumping there or
 * animating, add a marker with a drawable icon, and fit the camera to two points.
 */
package com.raldano.tmmmtmerchant.util

import android.support.annotation.DrawableRes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun GoogleMap.moveCamera(latLng: LatLng) {
    moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f))
}

fun GoogleMap.animateCamera(latLng: LatLng) {
    animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f))
}

fun GoogleMap.addMarker(@DrawableRes marker: Int, latLng: LatLng): Marker {
    return addMarker(
        MarkerOptions().position(latLng).icon(
            BitmapDescriptorFactory.fromResource(marker)
        )
    )
}

/**
 * The camera fits the smallest bounds holding both points, with 80 pixels of padding at each edge,
 * and this kind of update needs the map to have been laid out.
 */
fun GoogleMap.animateCameraOnBounds(origin: LatLng, dest: LatLng) {
    animateCamera(
        CameraUpdateFactory.newLatLngBounds(
            LatLngBounds.Builder()
                .include(origin)
                .include(dest).build(), 80
        )
    )
}
