/*
 * Hosts the merchant's main screen: a bottom navigation bar that swaps fragments into one
 * container, plus setup of crash-reporting user data, app language, the socket connection and the
 * app-version update. onCreate runs in a fixed order. It first checks the stored user and store
 * profiles and opens the start screen if neither has a code. It then builds the socket config from
 * the stored user and ties the Realm-backed live data to this activity's lifecycle. Finally it
 * selects the first tab and shows the new-order fragment. A new order push stored in Realm forces
 * the home tab and the new-order fragment whatever tab is showing.
 */
package com.raldano.tmmmtmerchant.activity

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.view.MenuItem
import android.widget.Toast
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.BadgeModel
import com.raldano.tmmmtmerchant.db.OrderPushDbModel
import com.raldano.tmmmtmerchant.db.RealmLiveData
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getManagedBadgeFromDB
import com.raldano.tmmmtmerchant.db.getManagedOrderPushFromDB
import com.raldano.tmmmtmerchant.db.getManagedProfileFromDB
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.fragment.CollectionFragment
import com.raldano.tmmmtmerchant.fragment.MyAccountFragment
import com.raldano.tmmmtmerchant.fragment.NewOrderFragment
import com.raldano.tmmmtmerchant.fragment.OrderHistoryFragment
import com.raldano.tmmmtmerchant.fragment.ProductsFragment
import com.raldano.tmmmtmerchant.manager.CrashlyticsUserManager
import com.raldano.tmmmtmerchant.manager.ServiceManager
import com.raldano.tmmmtmerchant.util.configureAppLanguage
import com.raldano.tmmmtmerchant.util.disableShiftMode
import com.raldano.tmmmtmerchant.util.replaceFragment
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.enums.AppCode
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.UserType
import sa.raldano.pushservice.manager.SocketManager

class HomeActivity : BaseActivity() {

    /**
     * Time in milliseconds of the previous back press; it starts at 0, so the first press never
     * closes the screen.
     */
    private var backPressed: Long = 0L

    /**
     * Live data over the managed Realm profile, built with the activity; setupLiveData registers
     * it with the lifecycle as well as observing it.
     */
    private val userLiveData = RealmLiveData<UserDbModel>(getManagedProfileFromDB())

    private val orderPushDetailLiveData = RealmLiveData<OrderPushDbModel>(getManagedOrderPushFromDB())

    private val notificationBadgeLiveData = RealmLiveData<BadgeModel>(getManagedBadgeFromDB())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        CrashlyticsUserManager.updateFabricUser()

        this.configureAppLanguage()

        // Runs before the other setup so a missing code opens StartActivity; finish() only
        // schedules the close, so the steps below still run in this call.
        checkStoreCode()
        initSocketSdk()
        setupLiveData()

        ServiceManager.updateAppVersion()

        setUpBottomNavigation()
        showFragment()
    }

    // Without a restaurant code on the user or a store profile, go back to the start screen
    private fun checkStoreCode() {
        val user = getUserProfileFromDB()
        // A null restaurantCode gives null; otherwise its _id, which may itself be null.
        val userRestCodeId = if (user?.restaurantCode != null) {
            user.restaurantCode?._id
        } else {
            null
        }

        val store = getStoreProfileFromDB()
        val storeRestCodeId = store?.id

        // Either code alone keeps the user here; only when both are null is the start screen
        // opened.
        if (userRestCodeId == null && storeRestCodeId == null) {
            this@HomeActivity.startActivityWithAnimation(StartActivity::class.java)
            finish()
        }
    }

    private fun initSocketSdk() {
        val user = getUserProfileFromDB()
        // A null user or field is sent as the text "null", because toString() on a null receiver
        // returns that string.
        val config = Config.Builder()
            .setSessionId(user?.sessionId.toString())
            .setPkid(user?.pkid.toString())
            .setBuildType(BuildType.getBuildType("https://api.example/"))
            .setUserType(UserType.MERCHANT)
            .setMobileNumber(user?.mobile.toString())
            .setVersionName("2.1.34")
            .setVersionCode(34)
            .setAppCode(AppCode.ANDROID_MERCHANT)
            .build()

        SocketManager.init(this@HomeActivity, config)
    }

    private fun setupLiveData() {
        // Each RealmLiveData is added to the lifecycle before observe() is called on it.
        lifecycle.addObserver(userLiveData)
        lifecycle.addObserver(orderPushDetailLiveData)

        userLiveData.observe(this, object : Observer<UserDbModel> {
            override fun onChanged(user: UserDbModel?) {

            }
        })

        orderPushDetailLiveData.observe(this, object : Observer<OrderPushDbModel> {
            // Any non-null update reopens the new-order screen, whichever tab is currently
            // selected, and checks the home tab to match.
            override fun onChanged(orderPushDetails: OrderPushDbModel?) {
                if (orderPushDetails != null) {
                    findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home).isChecked = true
                    this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, NewOrderFragment.newInstance())
                }
            }
        })

        lifecycle.addObserver(notificationBadgeLiveData)

        notificationBadgeLiveData.observe(this, object : Observer<BadgeModel> {
            override fun onChanged(badge: BadgeModel?) {

            }
        })
    }

    private fun setUpBottomNavigation() {
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.disableShiftMode()
        // A null tint list shows the menu icons in their own colours instead of one tint.
        navigation.itemIconTintList = null

        // Reselecting the current tab does nothing
        navigation.setOnNavigationItemReselectedListener {
        }

        // Returning true marks the tapped item as selected; the fragment swap happens in
        // onNavigationItemSelected.
        navigation.setOnNavigationItemSelectedListener {
            onNavigationItemSelected(it)
            true
        }

        // Setting isChecked does not fire the selected listener, so showFragment supplies the
        // first fragment.
        navigation.menu.getItem(0).isChecked = true
    }

    private fun onNavigationItemSelected(item: MenuItem) {
        // Each tab builds a fresh fragment instance; an id outside these five leaves the container
        // unchanged.
        when (item.itemId) {
            R.id.navigation_account -> this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, MyAccountFragment.newInstance())
            R.id.navigation_collection -> this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, CollectionFragment.newInstance())
            R.id.navigation_home -> this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, NewOrderFragment.newInstance())
            R.id.navigation_orders -> this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, OrderHistoryFragment.newInstance())
            R.id.navigation_products -> this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, ProductsFragment.newInstance())
        }
    }

    override fun onBackPressed() {
        // With TIME_DELAY at 2000, a press at 10,000 ms followed by one at 11,500 ms exits (12,000
        // > 11,500), while one at 12,500 ms only shows the toast again.
        if (backPressed + TIME_DELAY > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, getString(R.string.str_press_back_to_exit), Toast.LENGTH_SHORT).show()
        }
        // Updated on every press, including the one that exits, so each toast restarts the
        // two-second window.
        backPressed = System.currentTimeMillis()
    }

    private fun showFragment() {
        this@HomeActivity.replaceFragment(R.id.uiFlHomeFragContainer, NewOrderFragment.newInstance())
    }

    companion object {
        /**
         * Milliseconds allowed between the two back presses that close the screen.
         */
        private const val TIME_DELAY = 2000
    }

}
