/*
 * Carries a location, its coordinates plus address parts, between Android components by
 * implementing Parcelable. writeToParcel writes the fields in one fixed order and the Parcel
 * constructor reads them back in that same order, so the two lists must change together. The
 * CREATOR companion is what the platform looks up to rebuild instances.
 */
package com.raldano.tmmmtmerchant.model

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

class PlaceModel() : Parcelable {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * Held alongside latitude and longitude; nothing here keeps the three in sync.
     */
    var latLng: LatLng? = null
    var name: String? = ""
    var address: String? = ""
    var locality: String? = ""
    var subLocality: String? = ""
    var adminArea: String? = ""
    var city: String? = ""
    var state: String? = ""
    var country: String? = ""
    var postalCode: String? = ""
    var knownName: String? = ""

    constructor(parcel: Parcel) : this() {
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        // Uses LatLng's class loader so the nested Parcelable can be rebuilt; a null written here
        // is read back as null.
        latLng = parcel.readParcelable(LatLng::class.java.classLoader)
        name = parcel.readString()
        address = parcel.readString()
        locality = parcel.readString()
        subLocality = parcel.readString()
        adminArea = parcel.readString()
        city = parcel.readString()
        state = parcel.readString()
        country = parcel.readString()
        postalCode = parcel.readString()
        knownName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeParcelable(latLng,flags)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(locality)
        parcel.writeString(subLocality)
        parcel.writeString(adminArea)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(country)
        parcel.writeString(postalCode)
        parcel.writeString(knownName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlaceModel> {
        override fun createFromParcel(parcel: Parcel): PlaceModel {
            return PlaceModel(parcel)
        }

        override fun newArray(size: Int): Array<PlaceModel?> {
            // Slots stay null until the platform fills them.
            return arrayOfNulls(size)
        }
    }

}
