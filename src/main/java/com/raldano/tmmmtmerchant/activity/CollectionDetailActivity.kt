/*
 * Shows one saved collection that comes in through an intent bundle, lets the merchant change its
 * products, quantities and options, and sends the edited collection to the server. setUpViews
 * reads the parcel into collectionDetailModel and fills two lists that share indexes:
 * collectionProductsModelList feeds the adapter and holds costs, and selectedProductAndOptionsList
 * holds what the save request sends. Adapter callbacks from CollectionItemListener write
 * quantities into both lists and recompute the total. Options and products are picked in other
 * screens under request codes 206 and 103. The button starts in Edit mode, switches to Save, and a
 * successful update closes the screen.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.raldano.library.widget.SwitchButton
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.CollectionDetailProductAdapter
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.listener.CollectionItemListener
import com.raldano.tmmmtmerchant.model.CollectionsDetailModel
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.PrivateProductData
import com.raldano.tmmmtmerchant.model.PrivateProductModelTemp
import com.raldano.tmmmtmerchant.model.PrivateProductOptions
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.util.cloneList
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showPositiveSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.toEditable
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.util.call

/**
 * Receives the row callbacks for quantity, delete and option edits from
 * CollectionDetailProductAdapter, which gets this activity as its listener.
 */
class CollectionDetailActivity : BaseActivity(), CollectionItemListener {

    /**
     * Null until setUpViews reads the "collection" parcel, so most later reads go through safe
     * calls.
     */
    private var collectionDetailModel: CollectionsDetailModel? = null
    /**
     * Rows shown by the adapter; orderCost is the unit price and cost is the line total (unit
     * price times quantity).
     */
    private var collectionProductsModelList: ArrayList<PublicProductModel> = arrayListOf()
    /**
     * Rows used for the save request; it must stay index-aligned with collectionProductsModelList,
     * because the quantity callbacks write the same position into both lists.
     */
    private var selectedProductAndOptionsList: ArrayList<PublicProductModel> = arrayListOf()

    /** -------------------Recycler adapter---------------*/
    private val collectionDetailProductAdapter = CollectionDetailProductAdapter(this, collectionProductsModelList, this)

    /**
     * setUpViews has to fill the lists and unit prices before setUpOrderCosts turns each cost into
     * a line total.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection_detail)
        setupActionBar(findViewById(R.id.uiTbCollectionDetails))
        setUpViews()
        setUpRecyclerView()
        setListener()
        setUpOrderCosts()
    }

    //Sets up the views - values
    private fun setUpViews() {
        // Expects a bundle under "collectionDetails" that holds the model as the parcelable
        // "collection".
        val collectionsData = intent.getBundleExtra("collectionDetails")
        collectionDetailModel = collectionsData.getParcelable<Parcelable>("collection") as CollectionsDetailModel
        if (intent != null) {
            try {
                // product and products are read as parallel lists, and products[i].quantity is
                // copied onto product[i], with 0 if it is missing; for example,
                // products[1].quantity 3 makes product[1].quantity 3.
                collectionDetailModel?.product?.forEachIndexed { index, productOptions ->
                    productOptions.quantity = collectionDetailModel?.products?.get(index)?.quantity ?: 0
                }
                // From here the shown list is the model's own product list, so edits to rows also
                // change collectionDetailModel.product.
                collectionProductsModelList = collectionDetailModel?.product as ArrayList<PublicProductModel>
                selectedProductAndOptionsList.clear()
                // The selected list starts with the same rows at the same indexes as the shown
                // list.
                selectedProductAndOptionsList = collectionProductsModelList.cloneList()
                loadItemsToAdapter()
            } catch (e: Exception) {

            }
            // Saves each cost as orderCost before setUpOrderCosts multiplies cost by quantity; for
            // example, cost 50 and quantity 2 give orderCost 50 and cost 100.
            assignCostToOrderCost()
        }

        findViewById<TextView>(R.id.uiTvPrivateProductUrl).text = collectionDetailModel?.url
        val paidForDelivery = collectionDetailModel?.isDeliveryPaid
        val paidStatus = collectionDetailModel?.paymentStatus
        // A switch is on only when its flag is exactly true, so a null flag shows as off.
        findViewById<SwitchButton>(R.id.uiSwPaidForOrder).isChecked = paidStatus == true
        findViewById<SwitchButton>(R.id.uiSwPaidForDelivery).isChecked = paidForDelivery == true
        // After the name is filled in, the name field and both switches are locked until Edit is
        // pressed.
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).text = collectionDetailModel!!.name?.toEditable()
        disableEditTextClickable()
    }

    /**
     * The new quantity is the current quantity plus the step, and it is accepted only up to the
     * product's maxQuantity; for example, quantity 2, step 1 and max 3 give 3 with cost
     * orderCost×3, and the next tap, which would give 4, only shows a snackbar.
     */
    override fun onIncreaseQuantity(position: Int, quantity: Int) {
        val increasedQuantity = (collectionProductsModelList[position].quantity ?: 0) + quantity
        val costAfterIncreasingQuantity = ((collectionProductsModelList[position].orderCost ?: 0.0) * increasedQuantity)
        val maxQuantityAllowed = collectionDetailModel?.product?.get(position)?.maxQuantity!!

        if (maxQuantityAllowed >= increasedQuantity) {
            collectionProductsModelList[position].quantity = increasedQuantity
            // Only the quantity goes to the selected list; the line cost stays in the shown list,
            // which setUpOrderCost sums.
            selectedProductAndOptionsList[position].quantity = increasedQuantity
            collectionProductsModelList[position].cost = costAfterIncreasingQuantity
            setUpOrderCost()
            collectionDetailProductAdapter.notifyDataSetChanged()
            logD("CreateCollectionsActivity: onIncreseQuantity - New Quantity = $increasedQuantity")
        } else {
            showNegativeSnackBar(getString(R.string.str_requested_quantity_not_available))
        }
    }

    /**
     * A decrease is allowed only while the quantity is above 1; with step 1, quantity 2 becomes 1,
     * and at 1 the snackbar asks for at least one.
     */
    override fun onDecreaseQuantity(position: Int, quantity: Int) {
        if ((collectionProductsModelList[position].quantity ?: 0) > 1) {
            val decreasedQuantity = (collectionProductsModelList[position].quantity ?: 0) - quantity
            val costAfterDecreasingQuantity = (collectionProductsModelList[position].orderCost ?: 0.0) * decreasedQuantity
            collectionProductsModelList[position].quantity = decreasedQuantity
            selectedProductAndOptionsList[position].quantity = decreasedQuantity
            collectionProductsModelList[position].cost = costAfterDecreasingQuantity
            setUpOrderCost()
            collectionDetailProductAdapter.notifyDataSetChanged()
        } else {
            showNegativeSnackBar(getString(R.string.str_select_one_quantity))
        }

    }

    /**
     * The adapter has removed the row from the shown list; the same row leaves the selected list,
     * which keeps the other products' chosen options. The save request uses it, so deleted
     * products are left out of the update.
     */
    override fun onDeleteProduct(position: Int, deletedItems: List<PublicProductModel>) {
        selectedProductAndOptionsList.removeAt(position)
        setUpOrderCost()
        collectionDetailProductAdapter.notifyDataSetChanged()
    }

    /** --------------Function to sum up total cost of all orders--------------*/
    private fun setUpOrderCost() {
        // Sums the line costs of the shown rows; for example, 100 and 45.5 give 145.5, which
        // formatDecimal writes into the cost field and which replaces any value typed there.
        val totalCost = collectionProductsModelList.map { publicProductModel -> publicProductModel.cost }.sum()
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).setText(totalCost.formatDecimal().toString())
    }

    /** --------------Function to assign total cost of all orders--------------*/
    private fun setUpOrderCosts() {
        collectionProductsModelList.forEach {
            // Turns the unit price into a line total, so this may run only once per load; a second
            // run would multiply by the quantity again.
            it.cost = it.quantity!! * it.cost
        }
        val totalCost = collectionProductsModelList.map { publicProductModel -> publicProductModel.cost }.sum()
        // On load, the cost field shows the collection's stored cost from the model, not the sum
        // of the line totals.
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).setText(collectionDetailModel?.cost?.formatDecimal().toString())
    }

    /** --------------Function to move screen on options clicked--------------*/
    override fun onOptionEdit(position: Int) {
        // Opens the picker only for products that have options, and passes the full option list,
        // the position and the options chosen so far; the result comes back under request code
        // 206.
        if (collectionProductsModelList != null) {
            if (collectionProductsModelList[position].options != null && collectionProductsModelList[position].options?.isNotEmpty() == true) {
                startActivityForResult(Intent(this, OptionsSelectionActivity::class.java).apply {
                    putParcelableArrayListExtra("options", collectionProductsModelList[position].options)
                    putExtra("position", position)
                    putParcelableArrayListExtra("selectedOptions", selectedProductAndOptionsList[position].options)
                }, 206)
            }
        }
    }

    /**
     * The screen opens read-only apart from the cost field, which stays enabled.
     */
    private fun disableEditTextClickable() {
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).isEnabled = false
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).isEnabled = true
        findViewById<SwitchButton>(R.id.uiSwPaidForOrder).isEnabled = false
        findViewById<SwitchButton>(R.id.uiSwPaidForDelivery).isEnabled = false
    }

    private fun setUpRecyclerView() {
        findViewById<RecyclerView>(R.id.uiRvCollectionDetailProductList).apply {
            layoutManager = LinearLayoutManager(this@CollectionDetailActivity)
            isNestedScrollingEnabled = false
            adapter = collectionDetailProductAdapter
        }
    }

    /**
     * Wires the add-products text, the Edit/Save button and the copy-URL icon.
     */
    private fun setListener() {
        findViewById<TextView>(R.id.uiTvCollectionsAddProducts).setOnClickListener { getProductId() }
        findViewById<AppCompatButton>(R.id.uiBtnCollectionEdit).setOnClickListener { actionProceed() }
        findViewById<AppCompatImageView>(R.id.uiIvPrivateProductUrl).setOnClickListener { copyUrl() }
    }

    /**
     * Copies the shown URL text to the system clipboard as plain text and confirms with a
     * snackbar.
     */
    private fun copyUrl() {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip = ClipData.newPlainText("label", findViewById<TextView>(R.id.uiTvPrivateProductUrl).text.toString())
        showPositiveSnackBar(getString(R.string.str_copied_to_clip))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 103 comes from getProductId; the returned list replaces the model's product list
        // and the contents of both lists, which then hold the same row objects.
        if (data != null && requestCode == 103) {
            collectionProductsModelList.clear()
            selectedProductAndOptionsList.clear()
            val addedProduct: ArrayList<PublicProductModel> = data.getParcelableArrayListExtra("addedProduct")
            collectionDetailModel?.product = addedProduct
            val temp = addedProduct.cloneList()
            collectionProductsModelList.clear()
            collectionProductsModelList.addAll(addedProduct)
            selectedProductAndOptionsList.clear()
            selectedProductAndOptionsList.addAll(collectionProductsModelList)
            for (publicProductModel in temp) {
                publicProductModel.options = arrayListOf()
            }
            // Unit prices are taken again from each returned product's cost; the total field is
            // not recalculated here.
            assignCostToOrderCost()
            // Attaches the adapter again and points its items at the refilled shown list.
            setUpRecyclerView()
            loadItemsToAdapter()
        }
        // The options chosen for a product replace its earlier selection, as in CreateCollectionsActivity.
        if (data != null && requestCode == 206) {
            // Missing position data defaults to 0; the options only go into the selected list,
            // which is what the save request reads.
            selectedProductAndOptionsList[data.getIntExtra("position", 0)].options = data.getParcelableArrayListExtra("selectedOptions")
        }
    }

    /**
     * The index lookup returns the same element as publicProductModel, so each product's current
     * cost becomes its orderCost.
     */
    private fun assignCostToOrderCost() {
        collectionDetailModel?.product?.forEachIndexed { index, publicProductModel ->
            publicProductModel.orderCost = collectionDetailModel?.product?.get(index)?.cost
        }
    }

    /** --------------- Gives product id as a long string comma seperated --------------*/
    private fun getProductId() {
        // Joins the ids with commas; ids 5, 8 and 9 give "5,8,9", with the first id starting the
        // string and no leading comma.
        var productIds = ""
        collectionDetailModel?.product?.forEachIndexed { index, publicProductModel ->
            if (productIds == "") {
                productIds = publicProductModel.productId.toString()
            } else {
                productIds += ",${publicProductModel.productId}"
            }
        }
        // The picker gets the ids already in the collection, and its result is handled in
        // onActivityResult under request code 103.
        startActivityForResult(Intent(this, AddProductsToUpdateCollectionsActivity::class.java).apply {
            putExtra("productIds", productIds)
        }, 103)
    }

    /** ------------- Handles the button depending on whether its text is edit or save ---------------*/
    private fun actionProceed() {
        // The button's text is the mode, and it must match the string resources exactly; text
        // matching neither Edit nor Save does nothing.
        val buttonSaveOrEdit = findViewById<AppCompatButton>(R.id.uiBtnCollectionEdit)
        when {
            buttonSaveOrEdit.text == getString(R.string.str_edit) -> {
                enableEditOptions()
            }
            buttonSaveOrEdit.text == getString(R.string.str_save) -> {
                validateUpdateCollection()
            }
        }
    }

    /* ---------Gives selected product options -------*/
    private fun getPrivateProductOptions(publicProductModel: PublicProductModel): ArrayList<PrivateProductOptions> {
        // Maps each option to its _id and its values with nulls removed; a product with null
        // options gives an empty list.
        val optionsValue = arrayListOf<PrivateProductOptions>()
        publicProductModel.options?.forEach { productOptionModel ->
            optionsValue.add(PrivateProductOptions().apply {
                optionId = productOptionModel._id
                values = ArrayList(productOptionModel.values?.filterNotNull().orEmpty())
            })
        }
        return optionsValue
    }

    /*----------- Check all the field has value or not ---------------*/
    private fun validateUpdateCollection() {
        // A name or cost that is blank after trimming stops the request.
        if (findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).text.toString().trim() == "" ||
                findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).text.toString().trim() == "") {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        } else {
            callServiceToUpdatePrivateProducts()
        }
    }

    /** ----------------Call the Service to Update Collection------------------*/
    private fun callServiceToUpdatePrivateProducts() {
        // The request is built from the selected list, so rows deleted through onDeleteProduct are
        // left out and each product's chosen options are sent; the row id goes into code.
        val productDetails = arrayListOf<PrivateProductModelTemp>().apply { clear() }
        selectedProductAndOptionsList.forEach { privateProductModel ->
            productDetails.add(PrivateProductModelTemp().apply {
                code = privateProductModel.id
                productId = privateProductModel.productId
                quantity = privateProductModel.quantity
                url = privateProductModel.url
                options = getPrivateProductOptions(privateProductModel)
            })
        }
        // An empty selection sends nothing and asks for at least one product.
        if (productDetails.size != 0) {
            // The switches are sent as the strings "true" or "false".
            val isSaleCheckPaid = if (findViewById<SwitchButton>(R.id.uiSwPaidForOrder).isChecked) "true" else "false"
            val isDeliveryCheckPaid = if (findViewById<SwitchButton>(R.id.uiSwPaidForDelivery).isChecked) "true" else "false"
            // The product list is sent as a JSON string made by toJson.
            val productEntities = productDetails.toJson()
            showProgressDialog()
            // The argument order follows updatePrivateProduct. The name text fills two slots; the
            // payment method is "cash", as when the collection was created.
            serviceApi.updatePrivateProduct(getPreferenceManager().storeCode, collectionDetailModel?.id, "private",
                    findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).text.toString(),
                    findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).text.toString(),
                    findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).text.toString(),
                    collectionDetailModel?.url, "true", isDeliveryCheckPaid, "cash", "15",
                    isSaleCheckPaid, productEntities).call { service: Service<PrivateProductData>?, response: ErrorResponse?, result: Result ->
                dismissProgress()
                // The progress dialog is dismissed first. The screen closes on success only when a
                // service body came back, and failures go to response.handle. Any other result is
                // ignored.
                when (result) {
                    Result.Success -> {
                        if (service != null) {
                            finish()
                        }
                    }
                    Result.Failure -> {
                        response.handle(this)
                    }
                    else -> {
                    }
                }
            }
        } else {
            showNegativeSnackBar(getString(R.string.str_select_minimum_one_product))
        }
    }

    //To set up Edit properties
    private fun enableEditOptions() {
        // Once the text says Save, the next tap on the button goes to validateUpdateCollection.
        findViewById<AppCompatButton>(R.id.uiBtnCollectionEdit).text = getString(R.string.str_save)
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailName).isEnabled = true
        findViewById<AppCompatEditText>(R.id.uiEtCollectionDetailCost).isEnabled = true
        findViewById<SwitchButton>(R.id.uiSwPaidForOrder).isEnabled = true
        findViewById<SwitchButton>(R.id.uiSwPaidForDelivery).isEnabled = true
        findViewById<TextView>(R.id.uiTvCollectionsAddProducts).visible()
        // Marks every shown row as editable and then redraws, so the adapter can show its edit
        // controls.
        collectionProductsModelList.forEach { publicProductModel ->
            publicProductModel.isEditMode = true
        }
        collectionDetailProductAdapter.notifyDataSetChanged()
    }

    /**
     * Points the adapter's items at the current list object before redrawing, because the list
     * variable may have been replaced since the adapter was built.
     */
    private fun loadItemsToAdapter() {
        collectionDetailProductAdapter.apply {
            items = collectionProductsModelList
            notifyDataSetChanged()
        }
    }
}
