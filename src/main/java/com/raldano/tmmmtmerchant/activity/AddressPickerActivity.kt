/*
 * Lets the user pick a place on a Google map: the point under the map's center is reverse-geocoded
 * into a PlaceModel and its address is shown as text. onCreate adds a MapFragment and waits for
 * the map asynchronously. Once the map is ready, a camera-idle listener drives every address
 * lookup, and the GPS permission decides whether the my-location layer is turned on. The starting
 * point comes from latitude and longitude extras if both are present, otherwise from
 * LocationFinder. Confirming returns the last resolved place as a RESULT_OK extra under KEY_PLACE.
 */
package com.raldano.tmmmtmerchant.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.geo.AddressFinder
import com.raldano.tmmmtmerchant.geo.LocationFinder
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.model.PlaceModel
import com.raldano.tmmmtmerchant.util.animateCamera
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.warehouse.Constants

class AddressPickerActivity : BaseActivity() {
    private var googleMap: GoogleMap? = null
    private var myLocationButton: View? = null
    /**
     * Holds the last place returned by AddressFinder. It stays null until the first lookup
     * finishes, and while it is null, confirming returns no result.
     */
    private var selectedPlace: PlaceModel? = null
    private val mapFragment = MapFragment.newInstance()
    private val permissionManager by lazy { PermissionManager(this) }
    private val locationFinder by lazy { LocationFinder(this) }

    /**
     * Callback for LocationFinder, used only when the intent carries no coordinates. It zooms to
     * level 16.5 on the found point and resolves that point's address.
     */
    private val locationCaptureListener: (LatLng) -> Unit = {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 16.5f))
        fetchAddress(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_picker)
        loadMap()
        setListeners()
    }

    private fun setListeners() {
        findViewById<CardView>(R.id.uiCvMyLocation).setOnClickListener {
            // Forwards the click on the custom card to the map's built-in my-location button found
            // in onMapReady. Before the map is ready, the reference is null and the click does
            // nothing.
            myLocationButton?.performClick()
        }

        findViewById<AppCompatButton>(R.id.uiBtnConfirm).setOnClickListener {
            actionConfirm()
        }

        findViewById<AppCompatImageView>(R.id.uiIvBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun actionConfirm() {
        // Only a resolved place is returned. If no lookup has completed yet, the activity still
        // closes, but without setting RESULT_OK.
        selectedPlace?.let {
            setResult(Activity.RESULT_OK,
                    Intent().putExtra(KEY_PLACE, it))
        }
        super.onBackPressed()
    }

    private fun loadMap() {
        fragmentManager.beginTransaction().add(R.id.uiFlAddressPickerContainer,
                mapFragment,
                MapFragment::class.java.simpleName).commit()
        // Everything that needs the map runs inside this callback, because googleMap stays null
        // until then. The null-safe calls elsewhere cover that window.
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap?) {
                this@AddressPickerActivity.googleMap = map
                this@AddressPickerActivity.googleMap?.uiSettings?.isCompassEnabled = false
                // Each time the camera stops, after a drag or a programmatic move, the center
                // point is reverse-geocoded, so the shown address follows the map center.
                this@AddressPickerActivity.googleMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                    override fun onCameraIdle() {
                        // 0. Get the current position of the map
                        val cameraPosition = this@AddressPickerActivity.googleMap!!.cameraPosition
                        val location = cameraPosition.target
                        // 1. Fetch address
                        fetchAddress(location)
                    }
                })
                // The map's built-in my-location button sits next to the view with id 1
                myLocationButton = ((mapFragment.view!!.findViewById<View>(1) as View).parent as View)
                        .findViewById<View>(2) as View
                // If GPS permission is already held, location is enabled right away. Otherwise the
                // answer arrives in onRequestPermissionsResult, which calls enableMyLocation on
                // success.
                if (permissionManager.hasPermissions(Permission.GPS)) {
                    enableMyLocation()
                } else {
                    permissionManager.requestPermission(Permission.GPS)
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun enableMyLocation() {
        googleMap?.isMyLocationEnabled = true
        // The built-in button is hidden; the CardView from setListeners triggers it instead.
        myLocationButton?.gone()
        // Coordinates passed in the intent take precedence over the device's current location.
        val latLngFromIntent = getLatLngFromIntent()
        if (latLngFromIntent != null) {
            moveToLocation(latLngFromIntent)
        } else {
            locationFinder.find(locationCaptureListener)
        }
    }

    private fun getLatLngFromIntent(): LatLng? {
        val latitude = intent.getDoubleExtra(KEY_LATITUDE, 0.0)
        val longitude = intent.getDoubleExtra(KEY_LONGITUDE, 0.0)
        // Zero is the default for a missing extra, so 0.0 in either coordinate is read as absent.
        // For example, latitude 0.0 with longitude 12.5 returns null, and the device location is
        // used instead.
        if (latitude != 0.0 && longitude != 0.0) {
            return LatLng(latitude, longitude)
        }
        return null
    }

    private fun moveToLocation(latLng: LatLng) {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f))
        fetchAddress(latLng)
    }

    private fun fetchAddress(latlng: LatLng) {
        // A new AddressFinder is made for each lookup, and whichever callback arrives last
        // overwrites both selectedPlace and the label.
        AddressFinder(this, latlng).find {
            selectedPlace = it
            findViewById<AppCompatTextView>(R.id.uiTvSelectedAddress).text = it.address
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionManager maps the grant results to Success or Failure. On Failure a snackbar is
        // shown and the map stays without the my-location layer.
        permissionManager.onPermissionResult(requestCode, grantResults) { _, result ->
            when (result) {
                Result.Success -> {
                    enableMyLocation()
                }

                Result.Failure -> showNegativeSnackBar(R.string.msg_permission_denied_for_gps)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code that carries a LatLng extra moves the
        // map. The animation ends in a camera-idle event, which then fetches the address of the
        // new point.
        if (requestCode == REQ_CODE_PICK_ADDRESS && resultCode == Activity.RESULT_OK) {
            val latLng = data?.getParcelableExtra<LatLng>(Constants.KEY_ADDRESS_LAT_LNG)
            if (latLng != null) {
                googleMap?.animateCamera(latLng)
            }
        }
    }

    companion object {
        /**
         * Extras read by getLatLngFromIntent.
         */
        private const val KEY_LATITUDE = "key.latitude"
        private const val KEY_LONGITUDE = "key.longitude"

        /**
         * Key of the PlaceModel extra in the result Intent set by actionConfirm.
         */
        const val KEY_PLACE = "key.place"

        private const val REQ_CODE_PICK_ADDRESS = 5500
    }

}
