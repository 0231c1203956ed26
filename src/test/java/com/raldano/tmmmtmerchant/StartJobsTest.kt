package com.raldano.tmmmtmerchant

import com.raldano.tmmmtmerchant.activity.AuthenticationActivity
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.activity.StartActivity
import com.raldano.tmmmtmerchant.activity.StoreIdentityActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class StartJobsTest : AppTest() {
    @Test
    fun newUserReachesWelcomeThenSignIn() {
        launch()
        val start = next()
        assertEquals(StartActivity::class.java, start.javaClass)
        start.click(R.id.uiBtnStartAuthentication)
        assertEquals(AuthenticationActivity::class.java, next().javaClass)
    }

    @Test
    fun merchantWithoutStoreSignsInToStoreWizard() {
        val mobile = newPhone()
        server.addMerchant("966", mobile, "Test Merchant")
        assertEquals(StoreIdentityActivity::class.java, signIn(mobile).javaClass)
    }

    @Test
    fun merchantWithStoreSignsInToHome() {
        assertEquals(HomeActivity::class.java, signInWithStore().javaClass)
    }
}
