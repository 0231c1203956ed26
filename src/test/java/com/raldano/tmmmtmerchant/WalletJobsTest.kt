/*
 * Tests the wallet and commission-payment screens reached from Home's Account tab: balance and
 * top-up, voucher redemption, uploading a bank receipt, and the list of nearby points of sale. The
 * helpers build the route. account seeds a merchant with a store and optional credit, signs in and
 * opens Account. fromAccount taps one entry and returns the screen it opens. wallet goes on
 * through store settings into the wallet and waits until the balance is shown. Results are read
 * from toasts, snackbars, and the server's payments, receipts and balances.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import com.raldano.tmmmtmerchant.activity.PayComissionActivity
import com.raldano.tmmmtmerchant.activity.VoucherActivity
import com.raldano.tmmmtmerchant.activity.WalletActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WalletJobsTest : AppTest() {
    /** A merchant with a store and [credit] in the wallet, signed in from the launcher; returns Home on its Account tab. */
    private fun account(mobile: String, credit: Double = 0.0): Activity {
        val pkid = server.addMerchant("966", mobile, "Test Merchant")
        server.addStore(pkid, "s$mobile", "Test Store")
        // Credit is added only when positive, so the default 0.0 leaves the wallet empty.
        if (credit > 0) server.walletCredit(pkid, credit)
        return signIn(mobile).also { it.click(R.id.navigation_account) }
    }

    private fun fromAccount(mobile: String, id: Int): Activity = account(mobile).let { it.click(id); next() }

    private fun wallet(mobile: String, credit: Double = 0.0): Activity {
        account(mobile, credit).click(R.id.UiTvStoreSettings)
        next().click(R.id.uiTvWalletTranscation)
        // The balance label stays empty until the server answers; the extra pause lets the
        // transaction list fill as well.
        return next().also { w -> until { w.textOf(R.id.uiTvAmount) != "" }; run(200) }
    }

    @Test
    fun walletShowsBalanceAndTopUpIsLeftUnpaid() {
        val mobile = newPhone()
        val w = wallet(mobile, 50.0)
        val pkid = pkidOf(mobile)
        assertEquals(WalletActivity::class.java, w.javaClass)
        // A 50.0 credit shows as 50.0, with the top-up listed as the latest transaction.
        assertEquals("50.0", w.textOf(R.id.uiTvAmount))
        assertEquals("Wallet top-up", w.rows(R.id.uiRvRecentTransactions)[0].textOf(R.id.uiTvTitle))
        w.type(R.id.uiEtAmount, "10.5")
        w.click(R.id.uiTvAddMoney)
        // 10.5 is sent to the server as a payment and reported with two decimals, as 10.50, as not
        // completed.
        assertTrue(until { ShadowToast.getTextOfLatestToast()?.startsWith("Payment of 10.50 SAR not completed") == true })
        assertEquals(10.5, server.payments.last()["amount"].asDouble, 0.0)
        // An unfinished payment changes neither the server balance nor the one shown.
        assertEquals(50.0, server.balance(pkid), 0.0)
        assertEquals("50.0", w.textOf(R.id.uiTvAmount))
    }

    @Test
    fun walletRefusesAmountBelowOneAndHandsMinorUnitsToPayment() {
        val w = wallet(newPhone())
        val before = server.payments.size
        // Both the empty input and 0.5 are refused before anything is sent; the unchanged payment
        // count after the pause proves it.
        for (amount in listOf("", "0.5")) {
            w.type(R.id.uiEtAmount, amount)
            w.click(R.id.uiTvAddMoney)
            assertEquals("Please enter a valid amount", w.snack())
        }
        run(500)
        assertEquals(before, server.payments.size)
        w.type(R.id.uiEtAmount, "19.99")
        w.click(R.id.uiTvAddMoney)
        // 19.99 passes and is reported with both decimals.
        assertTrue(until { ShadowToast.getTextOfLatestToast()?.startsWith("Payment of 19.99 SAR") == true })
    }

    @Test
    fun voucherAndBankReceiptPayCommission() {
        val mobile = newPhone()
        // Redeeming this 20.0 voucher credits the wallet with 20.0.
        server.addVoucher("V$mobile", 20.0)
        val pay = fromAccount(mobile, R.id.UiTvPayCommision)
        assertEquals(PayComissionActivity::class.java, pay.javaClass)
        pay.type(R.id.etVoucherCode, "V$mobile")
        pay.click(R.id.uiBtnVoucher)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Voucher applied successfully" })
        assertEquals(20.0, server.balance(pkidOf(mobile)), 0.0)

        // The first bank in the list is picked, and it is checked on the receipt below.
        pay.click(R.id.uiBtnBankNames)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        pay.type(R.id.id_ed_name, "Test Merchant 100%")
        pay.type(R.id.uiEtAmount, "75")
        pay.pickPicture(R.id.uiReceiptUpload)
        run(1500) // the receipt picture uploads
        // The second picture's upload is refused, which leaves the screen with no usable document,
        // so submitting is refused with fill-all-details.
        server.refuseUploads = true
        pay.pickPicture(R.id.uiReceiptUpload) // another picture, whose upload fails
        run(1500)
        server.refuseUploads = false
        pay.click(R.id.uiBtnReceiptSubmit) // the first upload's key is not sent for it
        assertTrue(until { pay.snack() == pay.getString(R.string.str_please_fill_all_details) })
        // A third picture, uploaded while the server accepts, lets the receipt through.
        pay.pickPicture(R.id.uiReceiptUpload)
        run(1500)
        pay.click(R.id.uiBtnReceiptSubmit)
        assertTrue(until { pay.isFinishing })
        val r = server.receipts.last()
        assertEquals("Al Rajhi Bank", r["bank"].asString)
        // The amount arrives as the text that was typed.
        assertEquals("75", r["amount"].asString)
        // docId names a file the server stored.
        assertTrue(server.file(r["docId"].asString) != null)

        pay.click(R.id.uiBtnListOfBanks)
        assertEquals("https://merchant-portal.example/banks/", shadowOf(pay).nextStartedActivity.dataString)
        pay.click(R.id.uiNearestSellingPoints)
        // The intent is checked without starting the screen.
        assertEquals(VoucherActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
    }

    @Test
    fun voucherOutcomesShowTheirMessages() {
        val mobile = newPhone()
        // Three 5.0 vouchers: one usable, one disabled and one expired.
        server.addVoucher("U$mobile", 5.0); server.addVoucher("D$mobile", 5.0, disabled = true); server.addVoucher("E$mobile", 5.0, expired = true)
        val pay = fromAccount(mobile, R.id.UiTvPayCommision)
        pay.type(R.id.etVoucherCode, "U$mobile"); pay.click(R.id.uiBtnVoucher)
        // The first use succeeds; the loop below checks what each later attempt says.
        until { ShadowToast.getTextOfLatestToast() == "Voucher applied successfully" }
        // Reusing the same code, an unknown code, the disabled one and the expired one each give
        // their own message.
        for ((code, msg) in listOf("U$mobile" to "Voucher already applied", "X$mobile" to "Voucher not found", "D$mobile" to "Voucher disabled", "E$mobile" to "Voucher expired")) {
            pay.type(R.id.etVoucherCode, code); pay.click(R.id.uiBtnVoucher)
            assertTrue(msg, until { pay.snack() == msg })
        }
        // Only the first redemption counted, so the balance is 5.0.
        assertEquals(5.0, server.balance(pkidOf(mobile)), 0.0)
    }

    @Test
    fun nearbyPointsOfSaleAreListed() {
        // A point of sale in Dammam, far from the device, must not be listed.
        server.addPointOfSale("Far Shop", "Dammam", 26.4, 50.1)
        val pay = fromAccount(newPhone(), R.id.UiTvPayCommision)
        pay.click(R.id.uiNearestSellingPoints)
        val v = next()
        locateDevice(24.6905, 46.6851) // allowed at the screen's prompt
        shadowOf(v).lastRequestedPermission.let { v.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size)) }
        assertTrue(until { v.rows(R.id.uiRvVoucherPos).isNotEmpty() })
        val rows = v.rows(R.id.uiRvVoucherPos)
        // Only one row appears: the server's Riyadh shop, not the one in Dammam.
        assertEquals(1, rows.size)
        assertEquals("Olaya Mobile Shop", rows[0].textOf(R.id.uiTvPosStoreName))
        assertEquals("Olaya St, Riyadh", rows[0].textOf(R.id.uiTvPosStoreAddress))
    }
}
