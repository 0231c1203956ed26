/*
 * Shows one order's tracking screen: the order is read from the launching intent, and its duration
 * and distance are written into text views. The car, pickup and dropoff markers are drawn once the
 * asynchronous map is ready. Per-party unread chat badges are kept in step with a Realm-backed
 * live data. The call buttons store a number in contactNo and go through the permission manager,
 * whose result handler retries the call with that stored number. The chat buttons open
 * ChatActivity for either the customer or the captain.
 */
package com.raldano.tmmmtmerchant.activity

import android.arch.lifecycle.Observer
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.BadgeModel
import com.raldano.tmmmtmerchant.db.RealmLiveData
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.db.getManagedBadgeFromDB
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_tracking.*

class TrackingActivity : BaseActivity(), OnMapReadyCallback {
    private lateinit var mMap: GoogleMap
    private lateinit var contactNo: String
    private var newOrderDetailsModel: OrderHistoryModel? = null
    private val permissionManager: PermissionManager by lazy { PermissionManager(this) }
    // Built when the activity is constructed, so it wraps whatever managed badge record exists at
    // that moment.
    private val notificationBadgeLiveData = RealmLiveData<BadgeModel>(getManagedBadgeFromDB())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking)
        // A number waiting for the call permission is kept across a recreation of the screen.
        savedInstanceState?.getString("contactNo")?.let { contactNo = it }
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        getBundleValues()
        setListeners()
        setupLiveData()
        // Paints the badges from the record's current state right away, without waiting for the
        // first live-data emission.
        updateNotificationBadge(notificationBadgeLiveData.realmObject)
    }

    private fun getBundleValues() {
        // The launching intent must carry a bundle under "orderDetailsTracking" holding an
        // OrderHistoryModel under "ordersTracking". Without it, this line or the cast throws.
        val bundle = intent.getBundleExtra("orderDetailsTracking")
        newOrderDetailsModel = bundle.getSerializable("ordersTracking") as OrderHistoryModel
        setUIValues(newOrderDetailsModel!!)
    }

    private fun setupLiveData() {
        // The live data is added as a lifecycle observer before observe is called.
        lifecycle.addObserver(notificationBadgeLiveData)
        notificationBadgeLiveData.observe(this, Observer {
            updateNotificationBadge(it)
        })
    }

    private fun updateNotificationBadge(model: BadgeModel?) {
        // The total counts entries for every order, so a nonzero value only means some order has
        // unread chats. The per-order lookup below decides whether this screen shows anything.
        val count = model?.orderCounts?.count() ?: 0
        if (count <= 0) {
            uiTvUserOrderBadgeCount.gone()
            uiTvCaptainOrderBadgeCount.gone()
        } else {
            // Both badges are hidden first, so a count left over from an earlier update disappears
            // when its entry is gone or drops to zero.
            uiTvUserOrderBadgeCount.gone()
            uiTvCaptainOrderBadgeCount.gone()
            // Re-reads the badge through getBadgeFromDB instead of using the model passed in, and
            // matches on both the order id and the sender. For example, an entry with fromid 42
            // matches a userPkid of "42" because fromid is compared as text.
            val orderCounts = getBadgeFromDB()?.orderCounts
            val orderModel = newOrderDetailsModel
            val insideIssue = orderCounts?.firstOrNull {
                it.orderId == orderModel?.id &&
                        it.fromid.toString() == orderModel?.userPkid
            }
            insideIssue?.let {
                // The elvis binds tighter than the comparison, so a null chatCount counts as 0 and
                // the badge stays hidden.
                if (it.chatCount ?: 0 > 0) {
                    uiTvUserOrderBadgeCount.visible()
                    uiTvUserOrderBadgeCount.text = (it.chatCount ?: 0).toString()
                }
            }
            val outsideIssue = orderCounts?.firstOrNull {
                it.orderId == orderModel?.id &&
                        it.fromid.toString() == orderModel?.driverPkid
            }
            outsideIssue?.let {
                if (it.chatCount ?: 0 > 0) {
                    uiTvCaptainOrderBadgeCount.visible()
                    uiTvCaptainOrderBadgeCount.text = (it.chatCount ?: 0).toString()
                }
            }
        }
    }

    private fun setUIValues(orderModel: OrderHistoryModel) {
        uiTvTrackingDriverName.text = getString(R.string.str_service_provider)
        // Durations above 1000 are shown in minutes, and the rest in seconds. For example, 4000 s
        // gives 66.67 min on screen.
        if (orderModel.duration ?: 0.0 > 1000.0) {
            val mins = (orderModel.duration ?: 0.0) / 60
            uiTvTrackingDuration.text = mins.formatDecimal() + getString(R.string.min)
        } else uiTvTrackingDuration.text = (orderModel.duration ?: 0.0).formatDecimal() + getString(R.string.sec)
        // Distance is divided by 1000 to give kilometres, so 2500 gives 2.5 before formatting. A
        // missing distance falls back to 1.0 and shows as 0.001 km.
        uiTvTrackingDistance.text = ((orderModel.distance ?: 1.0) / 1000.0).formatDecimal() + getString(R.string.km)
    }

    private fun setListeners() {
        uiIvTrackingCallDriver.setOnClickListener {
            // The country code and mobile number are joined with no separator, and the result is
            // kept in contactNo so a later permission grant can place the same call.
            contactNo = newOrderDetailsModel?.driverCCode + newOrderDetailsModel?.driverMobile
            callSupport(contactNo)
        }
        uiIvTrackingCallUser.setOnClickListener {
            contactNo = newOrderDetailsModel?.userCCode + newOrderDetailsModel?.userMobile
            callSupport(contactNo)
        }
        uiIvTrackingChatUser.setOnClickListener {
            actionCustomerChat(newOrderDetailsModel)
        }
        uiIvTrackingChatCaptain.setOnClickListener {
            actionCaptainChat(newOrderDetailsModel)
        }
    }

    // Differs from actionCaptainChat only in passing userPkid and the CHAT_USER role.
    private fun actionCustomerChat(orderModel: OrderHistoryModel?) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra(ChatActivity.KEY_ORDER_ID, orderModel?.id)
                .putExtra(ChatActivity.KEY_USER_OR_CAPTAIN_PKID, orderModel?.userPkid)
                .putExtra(ChatActivity.KEY_USER, Constants.CHAT_USER)
        )
    }

    private fun actionCaptainChat(orderModel: OrderHistoryModel?) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra(ChatActivity.KEY_ORDER_ID, orderModel?.id)
                .putExtra(ChatActivity.KEY_USER_OR_CAPTAIN_PKID, orderModel?.driverPkid)
                .putExtra(ChatActivity.KEY_USER, Constants.CHAT_CAPTAIN)
        )
    }

    // ACTION_CALL dials at once and needs CALL_PHONE. Without the permission, only a request is
    // made, and the call is retried from onRequestPermissionsResult.
    private fun callSupport(contactNo: String) {
        if (permissionManager.hasPermissions(Permission.CALL_PHONE)) {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:" + contactNo)
            startActivity(callIntent)
        } else {
            permissionManager.requestPermission(Permission.CALL_PHONE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // contactNo is lateinit and unset until a call button is tapped, so reading it without
        // this check would throw.
        if (::contactNo.isInitialized) outState.putString("contactNo", contactNo)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is ignored; any result reported by the permission manager is treated as
        // the call permission.
        permissionManager.onPermissionResult(requestCode, grantResults) { _: Int, result: Result ->
            when (result) {
                // contactNo is set only by a call-button tap (and kept through a recreation), so
                // this retry depends on that tap having happened.
                Result.Success -> callSupport(contactNo)
                Result.Failure -> showNegativeSnackBar(R.string.msg_permission_denied_for_call)
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // mMap is lateinit and assigned only here, so setupMapMarkers must not run before this
        // callback.
        mMap = googleMap
        setupMapMarkers()
    }

    private fun setupMapMarkers() {
        // Clearing first means that a repeated call replaces the markers instead of stacking them.
        if (mMap != null) mMap.clear()
        // Coordinates are stored as [longitude, latitude]
        val sourceLatLng = try {
            val coordinates = newOrderDetailsModel?.fromLoc?.coordinates
            if (coordinates != null && coordinates.isNotEmpty()) LatLng(coordinates[1], coordinates[0]) else null
        } catch (e: Exception) {
            null
        }

        val destinationLatLng = try {
            val coordinates = newOrderDetailsModel?.toLoc?.coordinates
            if (coordinates != null && coordinates.isNotEmpty()) LatLng(coordinates[1], coordinates[0]) else null
        } catch (e: Exception) {
            null
        }
        // The car position comes from the driver's current location stored on the order, not from
        // a live feed.
        val carLatLng = try {
            val coordinates = newOrderDetailsModel?.driver?.loc?.coordinates
            if (coordinates != null && coordinates.isNotEmpty()) LatLng(coordinates[1], coordinates[0]) else null
        } catch (e: Exception) {
            null
        }

        carLatLng?.let {
            val markerOptions = MarkerOptions()
            markerOptions.position(it).title(newOrderDetailsModel?.driver?.name)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tracking_car))
            mMap.addMarker(markerOptions)
            // When a pickup point also exists, the later animation toward the pickup replaces this
            // one, so the car is centred only when there is no pickup.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16.0f))
        }

        sourceLatLng?.let {
            val markerOptions = MarkerOptions()
            // Marker titles here are fixed English text rather than string resources.
            markerOptions.position(it).title("Pickup Location").snippet("YOU")
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tracking_pickup))
            mMap.addMarker(markerOptions)
        }

        destinationLatLng?.let {
            val markerOptions = MarkerOptions()
            markerOptions.position(it).title("Dropoff Location")
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tracking_destination))
            mMap.addMarker(markerOptions)
        }

        sourceLatLng?.let {
            // Runs last, so the camera ends on the pickup at zoom 16 whenever the pickup
            // coordinates are valid.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f))
        }
    }
}
