/*
 * Drives the merchant app's Collection tab end to end: each test seeds a merchant, a store and its
 * products through `server`, signs in, taps through the list, create and detail screens, then
 * reads back what the server stored. collectionsTab sets `store`, which every later server lookup
 * reads, so it (or createWithBurger, which calls it) must run first in each test. addProducts and
 * the option/value/rowsOf/checked helpers find rows on child screens opened with forResult, whose
 * block runs against that screen. Each asynchronous result is awaited with check(until { ... }) or
 * run before the next tap relies on it.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.daimajia.swipe.SwipeLayout
import com.raldano.tmmmtmerchant.activity.CreateCollectionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

class CollectionJobsTest : AppTest() {
    /**
     * The burger's three options, in this order: a mandatory single choice (Small at 0, Big at 3),
     * a mandatory multiple choice (Cheese at 2, Egg at 1) and an optional single choice with one
     * value (Hot at 0). The tests reach them by position through option(0..2) and value(i), so
     * reordering this list changes which rows they tap.
     */
    private val options = """[{"option":"Size","arOption":"الحجم","isMulti":false,"isMandatory":true,"values":[{"value":"Small","arValue":"صغير","basePrice":0},{"value":"Big","arValue":"كبير","basePrice":3}]},
        {"option":"Extras","arOption":"إضافات","isMulti":true,"isMandatory":true,"values":[{"value":"Cheese","arValue":"جبن","basePrice":2},{"value":"Egg","arValue":"بيض","basePrice":1}]},
        {"option":"Sauce","arOption":"صلصة","isMulti":false,"isMandatory":false,"values":[{"value":"Hot","arValue":"حار","basePrice":0}]}]"""
    /**
     * Set by collectionsTab and read by every later collectionsOf(store) and productsOf(store)
     * lookup.
     */
    private lateinit var store: String

    /** A merchant whose store sells a burger (at most 2 a time, with options) and a juice, on the Collection tab. */
    private fun collectionsTab(vararg collections: Pair<String, Double>): Activity {
        // A new phone number per call gives a new merchant and a store id of the form "s<mobile>",
        // so tests do not see each other's data.
        val mobile = newPhone(); store = "s$mobile"
        server.addStore(server.addMerchant("966", mobile, "Test Merchant"), store, "Test Store")
        val burger = server.addProduct(store, "Burger", 25.0, options, maxQuantity = 2)
        server.addProduct(store, "Juice", 10.0)
        // Every seeded collection holds the burger twice and is marked paid only when its cost is
        // above 50, so 60.0 is paid while 50.0 and 20.0 are not.
        collections.forEach { (name, cost) -> server.addCollection(store, name, cost, """[{"productId":"$burger","quantity":2}]""", paid = cost > 50) }
        val home = signIn(mobile)
        home.click(R.id.navigation_collection)
        return home
    }

    /**
     * Opens the product picker with tap, ticks the rows named in names and presses done; update
     * switches to the edit screen's view ids, kept in the order list, name, unticked icon, done.
     */
    private fun Activity.addProducts(tap: View, vararg names: String, update: Boolean = false) = forResult(tap) {
        val ids = if (update) listOf(R.id.uiRvUpdateProductToCollection, R.id.uiTvUpdateCollectionProductName, R.id.uiIvUpdateUnChecked, R.id.uiTvUpdateCollectionDone)
            else listOf(R.id.uiRvAddProductsToCollection, R.id.uiTvAddCollectionProductName, R.id.uiIvUnChecked, R.id.uiTvDone)
        // In every caller the store has exactly two products, so two rows means the picker has
        // loaded before any name is matched.
        check(until { rows(ids[0]).size == 2 })
        // Rows are matched by their visible name text, not by product id.
        rows(ids[0]).filter { it.textOf(ids[1]) in names }.forEach { it.findViewById<View>(ids[2]).performClick() }
        click(ids[3])
    }

    /**
     * Child i of the options container is the option at position i in the options JSON, as the
     * tests rely on.
     */
    private fun Activity.option(i: Int) = findViewById<LinearLayout>(R.id.uiLlMealsContainer).getChildAt(i)
    private fun View.value(i: Int) = rowsOf(R.id.uiRvValues)[i]
    /**
     * Returns only the child views the RecyclerView has attached at that moment.
     */
    private fun View.rowsOf(id: Int) = findViewById<android.support.v7.widget.RecyclerView>(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /**
     * Expects exactly one CompoundButton among the views all() returns for the row; single()
     * throws on none or several.
     */
    private fun View.checked() = all().filterIsInstance<CompoundButton>().single().isChecked

    @Test
    fun collectionTabListsDeletesOpensAndCreates() {
        // Family box (60.0) is seeded paid and Lunch (20.0) unpaid, and they are listed in that
        // order.
        val home = collectionsTab("Family box" to 60.0, "Lunch" to 20.0)
        check(until { home.rows(R.id.uiRvCollectionList).size == 2 })
        val first = home.rows(R.id.uiRvCollectionList)[0]
        assertEquals(listOf("Family box", "60.0", home.getString(R.string.str_paid_amount), home.getString(R.string.str_un_paid_delivery)),
            listOf(R.id.uiTvCollectionsTitle, R.id.uiTvCollectionPrice, R.id.uiTvCollectionPStatus, R.id.uiTvCollectionDCostStatus).map { first.textOf(it) })
        assertEquals(home.getString(R.string.str_un_paid_amount), home.rows(R.id.uiRvCollectionList)[1].textOf(R.id.uiTvCollectionPStatus))
        // Confirming the swipe delete must remove the collection on the server as well as from the
        // list, which the next two checks wait for.
        first.findViewById<View>(R.id.uiTvPrivateSwipeDelete).performClick()
        dialogButton(true)
        check(until { home.rows(R.id.uiRvCollectionList).size == 1 })
        assertEquals(listOf("Lunch"), server.collectionsOf(store).map { it["name"].asString })
        (home.rows(R.id.uiRvCollectionList)[0] as SwipeLayout).surfaceView.performClick()
        // Tapping the remaining row's surface opens its detail screen with the name filled in.
        assertEquals("Lunch", next().textOf(R.id.uiEtCollectionDetailName))
        home.click(R.id.uiBtnCreateCollection)
        assertEquals(CreateCollectionsActivity::class.java, next().javaClass)
    }

    @Test
    fun createsCollectionOfTwoProductsWithOptions() {
        val home = collectionsTab()
        home.click(R.id.uiBtnCreateCollection)
        val create = next()
        create.addProducts(create.findViewById(R.id.uiTvAddProductsToCollection), "Burger", "Juice")
        check(until { create.rows(R.id.uiRvCollectionDetailProductList).size == 2 })
        // One plus tap takes the burger to quantity 2: 2 × 25 plus 10 for the juice gives 60.00,
        // before any option is chosen.
        create.rows(R.id.uiRvCollectionDetailProductList)[0].findViewById<View>(R.id.uiIvPlusCount).performClick(); run(100)
        assertEquals("60.00", create.textOf(R.id.uiEtCollectionDetailCost))
        // Tapping the burger row opens its options screen; ticking an option's checkbox opens up
        // its values, and the steps choose Big for Size and both Cheese and Egg for Extras while
        // Sauce stays off.
        create.forResult(create.rows(R.id.uiRvCollectionDetailProductList)[0]) {
            check(until { option(0).rowsOf(R.id.uiRvValues).size == 2 })
            option(0).findViewById<CheckBox>(R.id.uiOptionsCheckbox).performClick(); run(100)
            option(0).value(1).performClick()
            option(1).findViewById<CheckBox>(R.id.uiOptionsCheckbox).performClick(); run(100)
            option(1).value(0).performClick(); option(1).value(1).performClick(); run(100)
            click(R.id.uiBtnSubmitOptions)
        }
        create.type(R.id.uiEtCollectionDetailName, "Family box")
        // Turning the delivery switch off is read back below as isDeliveryPaid "false".
        create.findViewById<CompoundButton>(R.id.uiSwPaidByDelivery).isChecked = false
        create.click(R.id.uiBtnCreatePrivateProduct)
        check(until { server.collectionsOf(store).isNotEmpty() })
        val c = server.collectionsOf(store)[0]
        // The stored cost stays 60.0 after Big, Cheese and Egg were chosen; the collection is
        // saved as paid with pay type "cash".
        assertEquals(listOf("Family box", "60.0", "true", "false", "cash"), listOf("name", "cost", "paymentStatus", "isDeliveryPaid", "payType").map { c[it].asString })
        val burger = server.productsOf(store).first { it["name"].asString == "Burger" }
        val items = c["items"].asJsonArray.map { it.asJsonObject }
        // Each stored item's code is the product's _id, while productId is the product's separate
        // number; the item also keeps the product's url.
        assertEquals(listOf(burger["_id"].asString, burger["productId"].asString, "2", burger["url"].asString),
            listOf("code", "productId", "quantity", "url").map { items[0][it].asString })
        // Pairs each chosen option id with its sorted values, so value order is ignored, and toSet
        // below ignores option order.
        val chosen = items[0]["options"].asJsonArray.map { o -> o.asJsonObject.let { it["optionId"].asString to it["values"].asJsonArray.map { v -> v.asJsonObject["value"].asString }.sorted() } }
        val ids = burger["options"].asJsonArray.map { it.asJsonObject["_id"].asString }
        assertEquals(setOf(ids[0] to listOf("Big"), ids[1] to listOf("Cheese", "Egg")), chosen.toSet())
        // The juice got no options, so its item carries an empty list.
        assertEquals(0, items[1]["options"].asJsonArray.size())
        check(until { create.isFinishing })
        // Leaving the tab and coming back reloads the list, which must then show only the new
        // collection.
        home.click(R.id.navigation_home); home.click(R.id.navigation_collection)
        check(until { home.rows(R.id.uiRvCollectionList).map { it.textOf(R.id.uiTvCollectionsTitle) } == listOf("Family box") })
    }

    /** The create screen with the product "Burger" added. */
    private fun createWithBurger(): Activity {
        collectionsTab().click(R.id.uiBtnCreateCollection)
        val create = next()
        create.addProducts(create.findViewById(R.id.uiTvAddProductsToCollection), "Burger")
        check(until { create.rows(R.id.uiRvCollectionDetailProductList).size == 1 })
        return create
    }

    @Test
    fun quantitiesStayWithinOneAndTheProductMaximum() {
        val create = createWithBurger()
        // Taps a button on the single burger row and waits 100 ms for count and cost to update.
        fun tap(id: Int) { create.rows(R.id.uiRvCollectionDetailProductList)[0].findViewById<View>(id).performClick(); run(100) }
        // Going below quantity 1 is refused with a toast.
        tap(R.id.uiIvMinusCount)
        assertEquals(create.getString(R.string.str_select_one_quantity), ShadowToast.getTextOfLatestToast())
        // The first plus reaches the maximum of 2; the second is refused with a snackbar, leaving
        // count 2 and cost 2 × 25 = 50.00.
        tap(R.id.uiIvPlusCount); tap(R.id.uiIvPlusCount)
        assertEquals(create.getString(R.string.str_requested_quantity_not_available), create.snack())
        assertEquals("2" to "50.00", create.rows(R.id.uiRvCollectionDetailProductList)[0].textOf(R.id.uiTvItemCount) to create.textOf(R.id.uiEtCollectionDetailCost))
        tap(R.id.uiIvMinusCount)
        // Back at quantity 1 the cost is 1 × 25.
        assertEquals("25.00", create.textOf(R.id.uiEtCollectionDetailCost))
    }

    @Test
    fun mandatoryOptionsKeepAChoice() {
        val create = createWithBurger()
        create.findViewById<CompoundButton>(R.id.uiSwPaidByDelivery).isChecked = false // kept through the steps below
        // Opening the picker and finishing without pressing done must keep the burger in the list
        // and the switch off.
        create.forResult(R.id.uiTvAddProductsToCollection) { check(until { rows(R.id.uiRvAddProductsToCollection).size == 2 }); finish() } // backed out: the burger stays
        create.forResult(create.rows(R.id.uiRvCollectionDetailProductList)[0]) {
            // Sauce has a single value, so one row there means the third option has loaded.
            check(until { option(2).rowsOf(R.id.uiRvValues).size == 1 })
            (0..2).forEach { option(it).findViewById<CheckBox>(R.id.uiOptionsCheckbox).performClick() }; run(100)
            option(0).value(0).performClick(); run(100) // the mandatory single choice stays chosen
            assertTrue(option(0).value(0).checked())
            option(2).value(0).performClick(); run(100) // an optional one can be cleared
            assertFalse(option(2).value(0).checked())
            option(1).value(0).performClick(); option(1).value(0).performClick(); run(100) // the last of a mandatory multiple choice stays
            assertTrue(option(1).value(0).checked())
            click(R.id.uiBtnSubmitOptions)
        }
        create.type(R.id.uiEtCollectionDetailName, "Box")
        create.click(R.id.uiBtnCreatePrivateProduct)
        check(until { server.collectionsOf(store).isNotEmpty() })
        val chosen = server.collectionsOf(store)[0]["items"].asJsonArray.single().asJsonObject["options"].asJsonArray
        // Each remaining option keeps one value; Sauce was cleared, so only Small for Size and
        // Cheese for Extras are stored.
        assertEquals(setOf("Small", "Cheese"), chosen.map { it.asJsonObject["values"].asJsonArray.single().asJsonObject["value"].asString }.toSet())
        // The switch turned off before the picker was opened is still off when the collection is
        // saved.
        assertEquals("false", server.collectionsOf(store)[0]["isDeliveryPaid"].asString)
    }

    @Test
    fun detailShowsCollectionAndEditUpdatesServer() {
        // 50.0 is not above 50, so this collection is seeded unpaid.
        val home = collectionsTab("Family box" to 50.0)
        check(until { home.rows(R.id.uiRvCollectionList).size == 1 })
        (home.rows(R.id.uiRvCollectionList)[0] as SwipeLayout).surfaceView.performClick()
        val detail = next()
        val c = server.collectionsOf(store)[0]
        // The detail shows the collection's url, and the copy icon puts that same text on the
        // clipboard.
        assertEquals(c["url"].asString, detail.textOf(R.id.uiTvPrivateProductUrl))
        detail.click(R.id.uiIvPrivateProductUrl)
        assertEquals(c["url"].asString, (detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        check(until { detail.rows(R.id.uiRvCollectionDetailProductList).size == 1 })
        assertEquals("Burger" to "Qty: 2", detail.rows(R.id.uiRvCollectionDetailProductList)[0].let { it.textOf(R.id.uiTvCollectionProductsName) to it.textOf(R.id.uiTvCollectionProductsQuantity) })
        // The name field stays disabled until the first edit tap; the second edit tap below sends
        // the update.
        assertFalse(detail.findViewById<View>(R.id.uiEtCollectionDetailName).isEnabled)
        detail.click(R.id.uiBtnCollectionEdit)
        detail.forResult(detail.rows(R.id.uiRvCollectionDetailProductList)[0]) { // the options open ticked; "Big" chosen
            check(until { option(0).rowsOf(R.id.uiRvValues).size == 2 })
            option(0).value(1).performClick()
            click(R.id.uiBtnSubmitOptions)
        }
        detail.type(R.id.uiEtCollectionDetailName, "Big box")
        detail.findViewById<CompoundButton>(R.id.uiSwPaidForDelivery).isChecked = true
        // Minus takes the burger from 2 to 1, so the cost becomes 1 × 25 = 25.00.
        detail.rows(R.id.uiRvCollectionDetailProductList)[0].findViewById<View>(R.id.uiCrdMinus).performClick(); run(100)
        assertEquals("25.00", detail.textOf(R.id.uiEtCollectionDetailCost))
        detail.click(R.id.uiBtnCollectionEdit)
        check(until { server.collectionsOf(store)[0]["name"].asString == "Big box" })
        val u = server.collectionsOf(store)[0]
        assertEquals(listOf("25.0", "true", "1"), listOf(u["cost"].asString, u["isDeliveryPaid"].asString, u["items"].asJsonArray[0].asJsonObject["quantity"].asString))
        val ids = server.productsOf(store).single { it["name"].asString == "Burger" }["options"].asJsonArray.map { it.asJsonObject["_id"].asString }
        // Here the stored options are compared in a fixed order (Size, Sauce, Extras), unlike the
        // create test, which compares them as a set.
        assertEquals(listOf(ids[0] to listOf("Big"), ids[2] to listOf("Hot"), ids[1] to listOf("Cheese", "Egg")), u["items"].asJsonArray[0].asJsonObject["options"].asJsonArray.map { o -> o.asJsonObject.let { it["optionId"].asString to it["values"].asJsonArray.map { v -> v.asJsonObject["value"].asString }.sorted() } })
        check(until { detail.isFinishing })
        // Products: the current ones come preselected; adding the juice keeps the burger.
        home.click(R.id.navigation_home); home.click(R.id.navigation_collection)
        check(until { home.rows(R.id.uiRvCollectionList).map { it.textOf(R.id.uiTvCollectionsTitle) } == listOf("Big box") })
        (home.rows(R.id.uiRvCollectionList)[0] as SwipeLayout).surfaceView.performClick()
        val again = next()
        again.click(R.id.uiBtnCollectionEdit)
        // On the edit picker the current products come ticked, so only Juice is tapped and the
        // saved collection then holds two items.
        again.addProducts(again.findViewById(R.id.uiTvCollectionsAddProducts), "Juice", update = true)
        check(until { again.rows(R.id.uiRvCollectionDetailProductList).size == 2 })
        again.click(R.id.uiBtnCollectionEdit)
        check(until { server.collectionsOf(store)[0]["items"].asJsonArray.size() == 2 })
    }

    @Test
    fun editPreselectsOnlyItsProductsAndDeletingOneKeepsTheOthersOptions() {
        val home = collectionsTab()
        // The first two products' ids are taken as burger and juice.
        val (burger, juice) = server.productsOf(store).map { it["productId"].asString }
        // The tea's id holds the juice's id inside it ("<juice>0"); the juice is not in the collection.
        StandInServer::class.java.getDeclaredField("seq").apply { isAccessible = true }.setLong(server, "${juice}0".toLong() - 1)
        server.addProduct(store, "Tea", 5.0)
        // Tea box holds the burger and the tea, one each, and not the juice.
        server.addCollection(store, "Tea box", 30.0, """[{"productId":"$burger","quantity":1},{"productId":"${juice}0","quantity":1}]""")
        home.click(R.id.navigation_home); home.click(R.id.navigation_collection)
        check(until { home.rows(R.id.uiRvCollectionList).size == 1 })
        (home.rows(R.id.uiRvCollectionList)[0] as SwipeLayout).surfaceView.performClick()
        val detail = next()
        detail.click(R.id.uiBtnCollectionEdit)
        detail.forResult(R.id.uiTvCollectionsAddProducts) {
            check(until { rows(R.id.uiRvUpdateProductToCollection).size == 3 })
            // Only rows whose ticked icon is visible count as preselected; Juice must stay
            // unticked even though its id is a prefix of Tea's.
            assertEquals(listOf("Burger", "Tea"), rows(R.id.uiRvUpdateProductToCollection).filter { it.findViewById<View>(R.id.uiIvUpdateChecked).visibility == View.VISIBLE }.map { it.textOf(R.id.uiTvUpdateCollectionProductName) })
            finish()
        }
        detail.forResult(detail.rows(R.id.uiRvCollectionDetailProductList)[0]) {
            check(until { option(0).rowsOf(R.id.uiRvValues).size == 2 })
            option(0).value(1).performClick()
            click(R.id.uiBtnSubmitOptions)
        }
        // Row 1 is the tea; deleting it must leave the Big choice just made for the burger in the
        // saved item.
        detail.rows(R.id.uiRvCollectionDetailProductList)[1].findViewById<View>(R.id.uiDeleteProduct).performClick(); run(100)
        detail.click(R.id.uiBtnCollectionEdit)
        check(until { server.collectionsOf(store)[0]["items"].asJsonArray.size() == 1 })
        val c = server.collectionsOf(store)[0]
        // Named size because options[0] is the burger's Size option.
        val size = server.productsOf(store).first { it["name"].asString == "Burger" }["options"].asJsonArray[0].asJsonObject["_id"].asString
        val sizeChosen = c["items"].asJsonArray[0].asJsonObject["options"].asJsonArray.map { it.asJsonObject }.single { it["optionId"].asString == size }
        assertEquals(listOf("cash", "Big"), listOf(c["payType"].asString, sizeChosen["values"].asJsonArray.single().asJsonObject["value"].asString))
    }
}
