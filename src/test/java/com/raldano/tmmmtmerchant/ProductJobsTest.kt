/*
 * Robolectric tests drive the merchant app's Products tab and its create and detail screens
 * through their views, then check the result both on screen and in the product records the test
 * server keeps. Each test signs a fresh phone number into a store through productsTab, then seeds
 * or creates products. Switching to the home tab and back makes the list load again from the
 * server. fillProduct types the product form, and the option extension fills rows on the options
 * screen, which each test opens inside a forResult block before returning to the form.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.support.v7.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.daimajia.swipe.SwipeLayout
import com.raldano.tmmmtmerchant.activity.CreateNewProductActivity
import com.raldano.tmmmtmerchant.activity.PublicProductDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ProductJobsTest : AppTest() {
    /**
     * Options JSON with one mandatory single-choice option whose first value costs 7.5 and one
     * optional multi-choice option, so a product with base cost 0 is listed at 7.5.
     */
    private val mandatorySize = """[{"option":"Size","arOption":"الحجم","isMulti":false,"isMandatory":true,"values":[{"value":"Small","arValue":"صغير","basePrice":7.5},{"value":"Big","arValue":"كبير","basePrice":9.0}]},
        {"option":"Extras","arOption":"إضافات","isMulti":true,"isMandatory":false,"values":[{"value":"Cheese","arValue":"جبن","basePrice":2.0}]}]"""

    /**
     * Returns the home activity and the store key, which is the letter s followed by the new phone
     * number.
     */
    private fun productsTab(): Pair<Activity, String> {
        val mobile = newPhone()
        val home = signInWithStore(mobile)
        home.click(R.id.navigation_products)
        return home to "s$mobile"
    }

    @Test
    fun productsTabListsDeletesOpensAndCreates() {
        val (home, store) = productsTab()
        // The three products cover the price rules: a plain base cost, a zero base cost with a
        // priced mandatory option, and a zero base cost whose mandatory option has no values.
        server.addProduct(store, "Burger", 25.0)
        server.addProduct(store, "Pizza", 0.0, mandatorySize)
        server.addProduct(store, "Tea", 0.0, """[{"option":"Cup","arOption":"كوب","isMulti":false,"isMandatory":true,"values":[]}]""")
        // The tab loaded before these products existed, so leaving it and coming back makes it
        // fetch them.
        home.click(R.id.navigation_home); home.click(R.id.navigation_products)
        check(until { home.rows(R.id.uiRvProducts).size == 3 })
        // Mandatory options' first prices make the price when the base cost is 0; optional ones (and a mandatory one without values) do not count.
        assertEquals(listOf("Burger 25.0", "Pizza 7.5", "Tea 0.0"), home.rows(R.id.uiRvProducts).map { it.textOf(R.id.uiTvProductName) + " " + it.textOf(R.id.uiTvProductPrice) })
        // Coming back to the screen (after another one) loads the list again, with one divider.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(home); callActivityOnResume(home) }; run(500)
        // A reload that added a decoration every time would make this count 2.
        assertEquals(1, home.findViewById<RecyclerView>(R.id.uiRvProducts).itemDecorationCount)
        home.rows(R.id.uiRvProducts)[0].findViewById<View>(R.id.uiTvSwipeDelete).performClick()
        // Cancelling the confirmation keeps all three products, and the wait gives any stray
        // delete request time to reach the server.
        dialogButton(false); run(300)
        assertEquals(3, server.productsOf(store).size)
        home.rows(R.id.uiRvProducts)[0].findViewById<View>(R.id.uiTvSwipeDelete).performClick()
        // Confirming deletes the first row, Burger, from both the server and the list.
        dialogButton(true)
        check(until { home.rows(R.id.uiRvProducts).size == 2 })
        assertEquals(listOf("Pizza", "Tea"), server.productsOf(store).map { it["name"].asString })
        // The tap goes to the SwipeLayout's surface view, not its delete layer, so it opens the
        // product detail.
        home.rows(R.id.uiRvProducts).let { it[0] as SwipeLayout }.surfaceView.performClick()
        assertEquals("Pizza", next().findViewById<EditText>(R.id.uiEtProductDetailName).text.toString())
        home.click(R.id.uiBtnCreateProduct)
        assertEquals(CreateNewProductActivity::class.java, next().javaClass)
    }

    @Test
    fun createsProductWithOptionsAndPicture() {
        val (home, store) = productsTab()
        home.click(R.id.uiBtnCreateProduct)
        val create = next()
        // Price 12, count 10 and max quantity 3 pass every check on the create screen because the
        // count is not below the maximum.
        fillProduct(create, "Shawarma", "شاورما", "12", "10", "3")
        create.forResult(R.id.uiTvAddOptions) {
            click(R.id.uiBtnAddNewOption)
            click(R.id.uiBtnAddNewOption) // refused while the first one is empty
            assertEquals(1, findViewById<android.widget.LinearLayout>(R.id.uiLlOptionsHolder).childCount)
            // The price "." is stored as 0.0 and "2" as 2.0, as the assertions below show.
            option(0, "Sauce", "صلصة", multi = true, mandatory = true, "Garlic" to "1.5", "Hot" to "2", "Mild" to ".")
            click(R.id.uiTvDone)
        }
        // With the pay-type switch on, payType is sent as wallet.
        create.findViewById<CompoundButton>(R.id.uiSwPayType).isChecked = true
        create.click(R.id.uiBtnCreateProduct)
        check(until { server.productsOf(store).isNotEmpty() })
        val p = server.productsOf(store)[0]
        // isAvailable true and isDeliveryPaid false are sent even though fillProduct never sets
        // them.
        assertEquals(listOf("Shawarma", "شاورما", "12", "10", "3", "english text", "arabic text", "wallet", "true", "false"),
            listOf("name", "arName", "baseCost", "count", "maxQuantity", "prodDescription", "arProdDescription", "payType", "isAvailable", "isDeliveryPaid").map { p[it].asString })
        val o = p["options"].asJsonArray[0].asJsonObject
        assertEquals(listOf("Sauce", "صلصة", "true", "true"), listOf("option", "arOption", "isMulti", "isMandatory").map { o[it].asString })
        assertEquals(listOf("Garlic 1.5", "Hot 2.0", "Mild 0.0"), o["values"].asJsonArray.map { it.asJsonObject.let { v -> v["value"].asString + " " + v["basePrice"].asDouble } })
        // The picked picture is uploaded, and the first pictures entry must name a non-empty
        // stored file.
        assertTrue(server.file(p["pictures"].asJsonArray[0].asString)!!.size > 0)
        // The create screen closes itself once the product is saved.
        check(until { create.isFinishing })
        home.click(R.id.navigation_home); home.click(R.id.navigation_products)
        check(until { home.rows(R.id.uiRvProducts).map { it.textOf(R.id.uiTvProductName) } == listOf("Shawarma") })
    }

    @Test
    fun createScreenRefusesMissingFieldZeroPriceAndCountBelowMaximum() {
        val (home, store) = productsTab()
        home.click(R.id.uiBtnCreateProduct)
        val create = next()
        // A base price of 0 and no descriptions let each check on the create screen be triggered
        // in turn.
        fillProduct(create, "Tea", "شاي", "0", "10", "3", describe = false)
        create.click(R.id.uiBtnCreateProduct) // descriptions never written
        assertEquals(create.getString(R.string.str_please_fill_all_details), create.snack())
        create.click(R.id.uiTvPriceDescriptionEnglish); dialogText("tea"); create.click(R.id.uiTvProductDescriptionArabic); dialogText("شاي")
        create.click(R.id.uiBtnCreateProduct)
        // Once both descriptions are filled, the zero price is the next thing refused.
        assertEquals(create.getString(R.string.toast_please_enter_valid_amount), create.snack())
        create.type(R.id.uiEtProductDetailPrice, "4"); create.type(R.id.uiEtProductDetailAvailableCount, "2")
        create.click(R.id.uiBtnCreateProduct)
        // Price 4 passes, but count 2 is below max quantity 3.
        assertEquals(create.getString(R.string.str_max_quantity_higher), create.snack())
        // Count 5 clears that check, and blanking the Arabic name field brings back the
        // missing-field message.
        create.type(R.id.uiEtProductDetailAvailableCount, "5"); create.type(R.id.uiEtProductName, "")
        create.click(R.id.uiBtnCreateProduct)
        assertEquals(create.getString(R.string.str_please_fill_all_details), create.snack())
        run(500)
        // None of the refused attempts reached the server.
        assertEquals(0, server.productsOf(store).size)
    }

    @Test
    fun detailShowsProductAndEditUpdatesServerAndList() {
        val (home, store) = productsTab()
        // Juice has a nonzero base cost, and its seeded options are Size and Extras.
        val id = server.addProduct(store, "Juice", 10.0, mandatorySize)
        home.click(R.id.navigation_home); home.click(R.id.navigation_products)
        check(until { home.rows(R.id.uiRvProducts).size == 1 })
        home.rows(R.id.uiRvProducts).let { it[0] as SwipeLayout }.surfaceView.performClick()
        val detail = next()
        assertEquals(PublicProductDetailActivity::class.java, detail.javaClass)
        val url = server.productsOf(store)[0]["url"].asString
        // The detail screen shows the product's public url from the server, and the link icon
        // copies the same url to the clipboard.
        assertEquals(url, detail.textOf(R.id.uiTvPublicUrlLink))
        detail.click(R.id.uiIvProductLinkUrl)
        assertEquals(url, (detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertTrue(!detail.findViewById<EditText>(R.id.uiEtProductDetailName).isEnabled)
        detail.forResult(R.id.uiTvAddOptions) { // read-only before Edit
            assertEquals(View.GONE, findViewById<View>(R.id.uiTvDone).visibility)
            finish()
        }
        // The first press of Edit enables the fields, and the second press further down saves the
        // changes.
        detail.click(R.id.uiTvEdit)
        detail.type(R.id.uiEtProductDetailName, "Fresh Juice"); detail.type(R.id.uiEtProductDetailPrice, "11")
        detail.click(R.id.uiTvPriceDescriptionEnglish); dialogText("fresh")
        detail.click(R.id.uiTvProductDescriptionArabic) // typed, then cancelled
        (ShadowDialog.getLatestDialog().window!!.decorView.all().first { it is EditText } as EditText).setText("ملغى"); dialogButton(false)
        detail.forResult(R.id.uiTvAddOptions) {
            val holder = findViewById<android.widget.LinearLayout>(R.id.uiLlOptionsHolder)
            // The two seeded options are shown, and the second one, Extras, is deleted.
            assertEquals(2, holder.childCount)
            holder.getChildAt(1).findViewById<View>(R.id.uiIvOptionDelete).performClick()
            click(R.id.uiTvDone)
        }
        detail.click(R.id.uiTvEdit)
        check(until { server.productsOf(store)[0]["name"].asString == "Fresh Juice" })
        val p = server.productsOf(store)[0]
        // The update keeps the same _id, sends the price 11 and leaves Size as the only option.
        assertEquals(listOf(id, "11", "Size", "fresh"), listOf(p["_id"], p["baseCost"], p["options"].asJsonArray.single().asJsonObject["option"], p["prodDescription"]).map { it.asString })
        assertEquals(null, p["arProdDescription"]) // cancelled: kept, not replaced or blanked
        check(until { detail.isFinishing })
        home.click(R.id.navigation_home); home.click(R.id.navigation_products)
        check(until { home.rows(R.id.uiRvProducts).map { it.textOf(R.id.uiTvProductName) } == listOf("Fresh Juice") })
    }

    /**
     * Types the names, price, count and max quantity, fills both descriptions through their
     * dialogs unless describe is false, and picks a picture into the image list. The Arabic name
     * goes into uiEtProductName.
     */
    private fun fillProduct(a: Activity, name: String, arName: String, price: String, count: String, max: String, describe: Boolean = true) {
        a.type(R.id.uiEtProductDetailName, name); a.type(R.id.uiEtProductName, arName); a.type(R.id.uiEtProductDetailPrice, price)
        a.type(R.id.uiEtProductDetailAvailableCount, count); a.type(R.id.uiEtProductDetailMaxQuanitiy, max)
        if (describe) { a.click(R.id.uiTvPriceDescriptionEnglish); dialogText("english text"); a.click(R.id.uiTvProductDescriptionArabic); dialogText("arabic text") }
        a.pickPicture(R.id.uiRvMultipleImage)
    }

    /**
     * Fills option row i with its two names, both checkboxes and one value row per pair. The first
     * value row is already there, so the add button is pressed only from the second value on. Each
     * Arabic value name is the English one with a suffix added.
     */
    private fun Activity.option(i: Int, en: String, ar: String, multi: Boolean, mandatory: Boolean, vararg values: Pair<String, String>) {
        val o = findViewById<android.widget.LinearLayout>(R.id.uiLlOptionsHolder).getChildAt(i)
        o.findViewById<EditText>(R.id.uiTvOptionNameEnglish).setText(en); o.findViewById<EditText>(R.id.uiTvOptionNameArabic).setText(ar)
        o.findViewById<CheckBox>(R.id.uiChbMultipleChoice).isChecked = multi; o.findViewById<CheckBox>(R.id.uiChbMandatory).isChecked = mandatory
        val holder = o.findViewById<android.widget.LinearLayout>(R.id.uiLlValuesHolder)
        values.forEachIndexed { n, (v, price) ->
            if (n > 0) o.findViewById<View>(R.id.uiBtnAddNewValues).performClick()
            val row = holder.getChildAt(n)
            row.findViewById<EditText>(R.id.uiTvValueNameEnglish).setText(v); row.findViewById<EditText>(R.id.uiTvValueNameArabic).setText("$v ع")
            row.findViewById<EditText>(R.id.uiTvValuePrice).setText(price)
        }
    }
}
