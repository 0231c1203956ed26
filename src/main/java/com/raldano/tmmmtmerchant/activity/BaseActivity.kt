/*
 * Base class for the app's activities. It watches a Realm-backed push listener, and when that
 * listener flags a banner it shows unread banners one at a time in a bottom dialog. It also writes
 * the foreground or background state to the database on resume and pause, and offers toolbar setup
 * and a plain message dialog. Subclasses must call super.onCreate so the observer gets registered.
 */
package com.raldano.tmmmtmerchant.activity

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.beautify.BottomDialogFragment
import com.raldano.tmmmtmerchant.db.BannerPushDBModel
import com.raldano.tmmmtmerchant.db.PushListenerDbModel
import com.raldano.tmmmtmerchant.db.RealmLiveData
import com.raldano.tmmmtmerchant.db.getManagedPushListenerFromDB
import com.raldano.tmmmtmerchant.db.getUnreadBannerFromDB
import com.raldano.tmmmtmerchant.db.saveAppBackgroundStateToDB
import com.raldano.tmmmtmerchant.db.saveBannerToDB
import com.raldano.tmmmtmerchant.dialog.BottomDialogFragmentNew
import com.raldano.tmmmtmerchant.util.hideKeyboard

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * One instance is built per activity when it is constructed, and onCreate adds it as a
     * lifecycle observer.
     */
    private val pushListenerLiveData = RealmLiveData<PushListenerDbModel>(getManagedPushListenerFromDB())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(pushListenerLiveData)
        pushListenerLiveData.observe(this, Observer<PushListenerDbModel> {
            // Every change with bannerReceived set starts the banner chain.
            if (it != null && it.bannerReceived) {
                showBanner()
            }
        })
    }

    protected fun setupActionBar(toolbar: Toolbar, showTitle: Boolean = false) {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            hideKeyboard()
            onBackPressed()
        }
        // Passing false turns the title off, while true leaves the toolbar's default unchanged.
        if (!showTitle) {
            supportActionBar?.setDisplayShowTitleEnabled(showTitle)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onResume() {
        super.onResume()
        // false is written on resume and true on pause, so the stored flag follows whether an
        // activity is in front.
        saveAppBackgroundStateToDB(false)
    }

    override fun onPause() {
        super.onPause()
        saveAppBackgroundStateToDB(true)
    }

    private fun showBanner() {
        val banner = getUnreadBannerFromDB()
        banner?.let {
            BottomDialogFragment.Builder()
                    .setTitle(it.title)
                    .setMessage(it.msg)
                    .setImage(it.img)
                    .setLink(it.link)
                    .setPositiveButton(getString(R.string.str_ok), View.OnClickListener {
                        // Pressing OK marks this banner as shown and opens the next one.
                        updateAndShowNextBanner(banner)
                    })
                    .create()
                    .show(this)
        }
    }

    private fun updateAndShowNextBanner(banner: BannerPushDBModel?) {
        banner?.let {
            it.isShown = true
            saveBannerToDB(it)
        }
        // Called even when banner is null. The chain ends when getUnreadBannerFromDB returns no
        // banner.
        showBanner()
    }

    fun showDialogs(message: String, positiveClickListener: (() -> Unit)?) {
        BottomDialogFragmentNew.Builder()
                .setTitle("title")
                .setMessage(message)
                .setImage("")
                .setLink("link")
                .setStoreCode("storeCode")
                .setPositiveButton(getString(R.string.str_ok), positiveClickListener)
                .create()
                .show(this)
    }
}
