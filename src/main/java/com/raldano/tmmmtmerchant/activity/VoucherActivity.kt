/*
 * Shows stores with vouchers near a location. onCreate binds the RecyclerView to the adapter and
 * then checks GPS permission. Once permission is held, or later granted, the coordinates come from
 * the intent extras or from LocationFinder. Those coordinates feed one query to the no-auth
 * service with radius 1000, and a successful reply replaces the adapter's items.
 */
package com.raldano.tmmmtmerchant.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.google.android.gms.maps.model.LatLng
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.VoucherAdapter
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.geo.LocationFinder
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.model.ListOfNearByPos
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong

class VoucherActivity : BaseActivity() {

    private val locationFinder by lazy { LocationFinder(this) }
    private val permissionManager by lazy { PermissionManager(this) }
    private val voucherStoreModel = arrayListOf<ListOfNearByPos>()
    /**
     * Lazy, so the adapter is first built at the RecyclerView setup in onCreate, after the
     * Activity exists as its context.
     */
    private val voucherAdapter by lazy { VoucherAdapter(this, voucherStoreModel) }

    companion object {
        private const val KEY_LATITUDE = "key.latitude"
        private const val KEY_LONGITUDE = "key.longitude"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher)
        setupActionBar(findViewById<Toolbar>(R.id.uiTbVoucherPos))
        findViewById<RecyclerView>(R.id.uiRvVoucherPos).apply { layoutManager = LinearLayoutManager(this@VoucherActivity); adapter = voucherAdapter }
        loadMap()
    }

    /**
     * Every LatLng that LocationFinder delivers starts its own store fetch.
     */
    private val locationCaptureListener: (LatLng) -> Unit = {
        fetchAddress(it)
    }

    private fun loadMap() {
        if (permissionManager.hasPermissions(Permission.GPS)) {
            enableMyLocation()
        } else {
            permissionManager.requestPermission(Permission.GPS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only Result.Success goes on to load locations; any other result leaves the list empty
        // and does not ask again.
        permissionManager.onPermissionResult(requestCode, grantResults) { _, result ->
            if (result == Result.Success) enableMyLocation()
        }
    }

    // Prefer the coordinates passed in the intent; otherwise look up the current location
    private fun enableMyLocation() {
        val latLng = getLatLngFromIntent()
        if (latLng != null) moveToLocation(latLng)
        else locationFinder.find(locationCaptureListener)
    }

    private fun moveToLocation(latLng: LatLng) {
        fetchAddress(latLng)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun fetchAddress(latLng: LatLng) {
        showProgressDialog()
        // The progress dialog is dismissed before the result is checked, so it closes on both
        // success and failure.
        RestAdapter.noAuthService.fetchNearByVoucherStores(lat = latLng.latitude, lon = latLng.longitude, radius = 1000).call { model, errorResponse, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    // A successful call with no body is treated as an error rather than clearing
                    // the list.
                    if (model != null) {
                        voucherAdapter.items = model
                        voucherAdapter.notifyDataSetChanged()
                    } else showSomethingWrong()
                }
                Result.Failure -> errorResponse.handle(this)
            }
        }
    }

    private fun getLatLngFromIntent(): LatLng? {
        val latitude = intent.getDoubleExtra(KEY_LATITUDE, 0.0)
        val longitude = intent.getDoubleExtra(KEY_LONGITUDE, 0.0)

        // A zero in either coordinate counts as absent, because 0.0 is the default for a missing
        // extra. For example, latitude 0.0 with longitude 36.8 falls back to the device location.
        return if (latitude != 0.0 && longitude != 0.0) {
            LatLng(latitude, longitude)
        } else null
    }
}
