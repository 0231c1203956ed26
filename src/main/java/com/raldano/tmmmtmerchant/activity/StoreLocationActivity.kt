/*
 * Lets a merchant pick a store position on a Google map, either during first store setup or when
 * editing a saved location. The button label is set in setUpUI from the intent's
 * "mapIdentityScreen" extra. That label then decides what onMapReady does (centre on the device's
 * last fix or on the stored coordinates) and what actionProceed does (save locally and continue,
 * or save locally and send to the server). Each time the camera stops, fetchAddress
 * reverse-geocodes the map centre, shows the address and records storeLat and storeLon. The save
 * paths later write those two values as a [lon, lat] pair.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.TextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateStoreProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.enable
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.IOException
import java.util.Locale

class StoreLocationActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private var mapIdentityScreenName: Int? = null
    /**
     * Read once when the activity is constructed and used only by setStoreLocationOnMap; both save
     * methods read a fresh profile instead.
     */
    private val storeModel: StoreProfileDbModel? = getStoreProfileFromDB()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        var toolbar: Toolbar = findViewById(R.id.uiTbStoreLocation)
        setupActionBar(toolbar)
        var uiTvNextOrSaveMapActivity: TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
        // Hidden until onMapReady makes it visible, so the button cannot be tapped before mMap is
        // assigned.
        uiTvNextOrSaveMapActivity.gone()
        getBundleValues()
        setUpUI()
        setListener()
        val mapFragment = supportFragmentManager.findFragmentById(R.id.store_location_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun getBundleValues() {
        if (intent != null) {
            // A missing extra gives 0, and any value other than STORE_MAP_IDENTITY takes the Next
            // path.
            mapIdentityScreenName = intent.getIntExtra("mapIdentityScreen", 0)
        }
    }

    private fun setUpUI(){
        // Screen id 70 opens the map for editing an existing store location
        if (mapIdentityScreenName == Constants.STORE_MAP_IDENTITY) {
            val uiTvNextOrSaveMapActivity: TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
            uiTvNextOrSaveMapActivity.text = getString(R.string.str_save)
        }else{
            val uiTvNextOrSaveMapActivity: TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
            uiTvNextOrSaveMapActivity.text = getString(R.string.str_next)
        }
    }
    private fun setListener(){
        var mTvNextOrSave:TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
        mTvNextOrSave.setOnClickListener {
            actionProceed()
        }
    }
    private fun actionProceed() {
        var mTvNextOrSave: TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
        // The action is chosen by comparing the shown text with the string resources, so a label
        // set anywhere else would make a tap do nothing.
        when (mTvNextOrSave.text) {

            getString(R.string.str_next) -> {
               getFinalAddressFromMap()
            }
            getString(R.string.str_save) -> {
               saveUpdatedLocationToDB()
            }
        }

    }

    private lateinit var mMap: GoogleMap

    /**
     * Provides the entry point to the Fused Location Provider API.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Represents a geographical location.
     */

    private lateinit var lastLocation: Location
    /**
     * Both stay null until fetchAddress gets past its geocoder call at least once.
     */
    private var storeLat: Double? = null
    private var storeLon: Double? = null

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this activity's
         * location request.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Manipulates the map when it's available.
     * The API invokes this callback when the map is ready for use.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.setOnMarkerClickListener(this)
        val mTvNextOrSave:TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
        mTvNextOrSave.visible()

        // Uses the same label dispatch as actionProceed: Save centres on the stored location, Next
        // centres on the device.
        when (mTvNextOrSave.text) {

            getString(R.string.str_save) -> {
                setStoreLocationOnMap()
            }
            getString(R.string.str_next) -> {
                setUpMap()
            }
        }



    }

    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)
            // Returning here also skips attaching the camera-idle listener; onRequestPermissionsResult
            // runs the setup again once the permission is granted.
            return
        }
        mMap.isMyLocationEnabled = true
        // The last known location can be null when the device has no recent fix; then the camera
        // stays put and no marker is drawn.
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
            if (location != null) {
                lastLocation = location
                val currentLatLng = LatLng(location.latitude, location.longitude)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 12f))
                placeMarkerOnMap(currentLatLng)
            }
        }
        // The point chosen is whatever sits at the screen centre when panning stops, not the
        // marker position, which stays where it was first placed.
        mMap.setOnCameraIdleListener {
            val latLng: LatLng = mMap.cameraPosition.target
            fetchAddress(latLng)
        }

    }
    private fun setStoreLocationOnMap() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        mMap.isMyLocationEnabled = true
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
            val latFetchedFromDb = storeModel?.storeLoc?.coordinates?.get(1)
            val lonFetchedFromDb = storeModel?.storeLoc?.coordinates?.get(0)
            // A missing profile or coordinate falls back to 0.0. For example, a stored [77.5,
            // 12.9] becomes LatLng(12.9, 77.5).
            val currentLatLngUpdated = LatLng(latFetchedFromDb ?: 0.0, lonFetchedFromDb ?: 0.0)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLngUpdated, 12f))
            placeMarkerOnMap(currentLatLngUpdated)
        }
        mMap.setOnCameraIdleListener {
            val latLng: LatLng = mMap.cameraPosition.target
            fetchAddress(latLng)
        }

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant reruns onMapReady with the existing map, which repeats the label dispatch and so
        // retries setUpMap or setStoreLocationOnMap. A denial or empty result leaves the map
        // without location features.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) onMapReady(mMap)
    }

    /**
     * Returning false lets the map apply its default marker-click behaviour.
     */
    override fun onMarkerClick(marker: Marker?) = false

    private fun fetchAddress(latLng: LatLng) {
        try {
            val geoCoder = Geocoder(this, Locale.getDefault())

            // Asks for at most one result for the centre point.
            val addressList = geoCoder.getFromLocation(
                latLng.latitude,
                latLng.longitude,
                1
            )
            // When nothing is found, the previous address text stays on screen.
            if (addressList.isNotEmpty()) {
                val address = addressList[0]
                findViewById<TextView>(R.id.uiTvCurrentAddress).text =
                        address.getAddressLine(0)
            }
            findViewById<TextView>(R.id.uiTvCurrentAddress).ellipsize = TextUtils.TruncateAt.MARQUEE
            findViewById<TextView>(R.id.uiTvCurrentAddress).setSingleLine(true)
            findViewById<TextView>(R.id.uiTvCurrentAddress).isSelected = true
            if (findViewById<TextView>(R.id.uiTvCurrentAddress).text != null) {
                findViewById<TextView>(R.id.uiTvNextOrSaveMapActivity).enable()
            }
             // Recorded even when no address was found; only an IOException from the geocoder
             // skips these assignments and keeps the earlier values.
             storeLat = latLng.latitude
             storeLon = latLng.longitude
            findViewById<TextView>(R.id.uiTvNextOrSaveMapActivity).isEnabled = true
            // Saves the string form of the LatLng, not two separate numbers.
            this.getPreferenceManager().saveLatLon(latLng.toString())

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun getFinalAddressFromMap(){
        val mTvNextOrSave:TextView = findViewById(R.id.uiTvNextOrSaveMapActivity)
        // Disabled against a second tap until the next camera-idle geocode enables it again.
        mTvNextOrSave.isEnabled = false
        // A fresh read that shadows the field, so edits made since the activity was created are
        // kept.
        var storeModel = getStoreProfileFromDB()
        // The pair replaces any earlier one. Longitude is added before latitude to keep the
        // [lon, lat] order read back in setStoreLocationOnMap.
        storeModel?.storeLoc?.coordinates?.clear()
        storeModel?.storeLoc?.coordinates?.add(storeLon)
        storeModel?.storeLoc?.coordinates?.add(storeLat)
        saveAndUpdateStoreProfileToDB(storeModel)
        // Only the local profile is updated on this path; no server call is made before moving to
        // WorkTimeActivity.
        this.startActivityWithAnimation(WorkTimeActivity::class.java)
    }
    private fun saveUpdatedLocationToDB(){
        var storeModel = getStoreProfileFromDB()
        // Same [lon, lat] replacement as in getFinalAddressFromMap.
        storeModel?.storeLoc?.coordinates?.clear()
        storeModel?.storeLoc?.coordinates?.add(storeLon)
        storeModel?.storeLoc?.coordinates?.add(storeLat)
        saveAndUpdateStoreProfileToDB(storeModel)
        // The local copy already holds the new point before the request starts, so it keeps the
        // point even if the server call fails.
        callServiceToUpdateLocation()
    }
    private fun callServiceToUpdateLocation(){
        // Built in the same [lon, lat] order as the local coordinates, then serialised with toJson
        // for the plain-text part.
        var storeCoordinates = arrayOf(storeLon, storeLat)
        var toJsonObject = storeCoordinates.toJson()
        var storeCode = this.getPreferenceManager().storeCode
        // The store code is passed both as a direct argument and as its own plain-text request
        // part.
        val storeCodeBody = RequestBody.create(MediaType.parse("text/plain"), storeCode)
        val coordinatesBody = RequestBody.create(MediaType.parse("text/plain"), toJsonObject)
        RestAdapter.noAuthService.updateStoreLocation(storeCode,storeCodeBody,coordinatesBody).call { _, _, result: Result ->
            when (result) {
                Result.Success -> {
                    // The screen closes only on success; a failure shows an error and leaves the
                    // user here to try again.
                    finish()

                }

                Result.Failure -> this.showSomethingWrong()
                else -> {}
            }
        }
    }
    private fun placeMarkerOnMap(location: LatLng) {
        // Clearing first keeps exactly one destination marker on the map, replacing any earlier
        // one.
        mMap.clear()
        val markerOptions = MarkerOptions().position(location)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tracking_destination))
        mMap.addMarker(markerOptions)
    }
}
