/*
 * The activity assembles a private collection: the user picks products on another screen, adjusts
 * each one's quantity and options here, names the collection and sends it to the service. Two
 * lists are kept in step by position. The adapter shows one list, where each row carries its full
 * option set and its running cost. The other holds the copies that are sent, carrying the chosen
 * options and the cost used per unit. After every change the total cost is recomputed into the
 * cost field, and that text is sent as the amount.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.CreateCollectionsAdapter
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.listener.CollectionItemListener
import com.raldano.tmmmtmerchant.model.PrivateProductModelTemp
import com.raldano.tmmmtmerchant.model.PrivateProductOptions
import com.raldano.tmmmtmerchant.model.ProductOptionModel
import com.raldano.tmmmtmerchant.model.ProductValuesModel
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.cloneList
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.toast

import kotlinx.android.synthetic.main.activity_create_collection.*

import okhttp3.MediaType
import okhttp3.RequestBody

class CreateCollectionsActivity : BaseActivity(), CollectionItemListener {

    /**
     * Entries come from cloneList with their options emptied, so they hold only the options chosen
     * through request 206; their cost is never updated here and serves as the per-unit multiplier;
     * these entries build the request payload.
     */
    private val selectedProductAndOptionsList = arrayListOf<PublicProductModel>()
    /**
     * Backs the adapter; options keep every available option for the edit screen, and cost is
     * overwritten with the row total after each quantity change.
     */
    private val collectionsProductList = arrayListOf<PublicProductModel>()

    /**
     * Built once over the same list instance; clear and addAll change that list in place, so
     * reattaching this adapter shows the new contents.
     */
    private val createCollectionsAdapter by lazy {
        CreateCollectionsAdapter(this, collectionsProductList, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_collection)
        setupActionBar(uiTbCollectionDetails)
        // Both payment switches start on; the user can turn either off before sending.
        uiSwPaidByOrder.isChecked = true
        uiSwPaidByDelivery.isChecked = true
        setUpUi()
        setListener()
        setUpRecyclerView()
    }

    private fun setUpUi() {
        // Sums the row totals, so an empty list shows 0.
        val totalCost = collectionsProductList.sumByDouble { it.cost }
        uiEtCollectionDetailCost.text = totalCost.formatDecimal().toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Backing out of the product screen (no result) keeps the products already chosen.
            102 -> if (resultCode == RESULT_OK) {
                try {
                    // A missing extra yields an empty list, which then empties both lists.
                    val addedProduct: ArrayList<PublicProductModel> =
                        data?.getParcelableArrayListExtra("addedProduct") ?: ArrayList()
                    val clonedList = addedProduct.cloneList()
                    // Both lists are replaced rather than appended to, so result 102 must carry
                    // the whole selection, and equal sizes keep positions aligned.
                    collectionsProductList.clear()
                    selectedProductAndOptionsList.clear()

                    collectionsProductList.addAll(addedProduct)

                    clonedList.forEach {
                        // The sent copy starts with no chosen options, while the displayed product
                        // keeps its full options for editing.
                        it.options = ArrayList()
                        selectedProductAndOptionsList.add(it)
                    }

                    setUpRecyclerView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // This branch runs for any result code; with data, the returned position picks which
            // sent copy receives the chosen options, defaulting to 0 if absent. Any exception,
            // such as a position beyond the list, is caught and leaves the lists as they were.
            206 -> {
                try {
                    val pos: Int
                    if (data != null) {
                        val selectedOptions = data.getParcelableArrayListExtra<ProductOptionModel>("selectedOptions")
                        pos = data.getIntExtra("position", 0)
                        selectedProductAndOptionsList[pos].options = selectedOptions
                    }

                    setUpRecyclerView()
                } catch (e: Exception) {

                }
            }
        }
        // This runs for every result code and recomputes the total; the payment switches keep the
        // user's choice.
        setUpUi()
    }

    private fun setUpRecyclerView() {
        uiRvCollectionDetailProductList.layoutManager = LinearLayoutManager(this)
        uiRvCollectionDetailProductList.isNestedScrollingEnabled = false
        uiRvCollectionDetailProductList.adapter = createCollectionsAdapter
    }

    /**
     * Adds the step to the current quantity (null counts as 0) and rejects the change if it
     * exceeds maxQuantity. Example: unit cost 2.5, quantity 2, step 1, max 5 gives quantity 3 and
     * row cost 7.5; with max 2 a snackbar shows and nothing changes.
     */
    override fun onIncreaseQuantity(position: Int, quantity: Int) {
        val currentCost: Double
        val currentQuantity = collectionsProductList[position].quantity ?: 0
        val newQuantity = currentQuantity + quantity
        currentCost = newQuantity * selectedProductAndOptionsList[position].cost

        // maxQuantity must be non-null here, or this line throws.
        val availableQuantity = collectionsProductList[position].maxQuantity!!
        if (availableQuantity >= newQuantity) {
            collectionsProductList[position].quantity = newQuantity
            selectedProductAndOptionsList[position].quantity = newQuantity
            collectionsProductList[position].cost = currentCost
            setUpUi()
            createCollectionsAdapter.notifyDataSetChanged()
            logD("CreateCollectionsActivity: onIncreseQuantity - New Quantity = $newQuantity")
        } else {
            showNegativeSnackBar(getString(R.string.str_requested_quantity_not_available))

        }
    }

    /**
     * Only lowers a quantity above 1; a quantity of 1 or null shows a toast instead. Example: unit
     * cost 2.5, quantity 3, step 1 gives quantity 2 and row cost 5.0.
     */
    override fun onDecreaseQuantity(position: Int, quantity: Int) {
        val currentCost: Double
        val currentQuantity = collectionsProductList[position].quantity

        if ((currentQuantity ?: 0) > 1) {
            val newQuantity = (currentQuantity ?: 0) - quantity
            currentCost = newQuantity * selectedProductAndOptionsList[position].cost

            collectionsProductList[position].quantity = newQuantity
            selectedProductAndOptionsList[position].quantity = newQuantity
            collectionsProductList[position].cost = currentCost
            setUpUi()
            createCollectionsAdapter.notifyDataSetChanged()
        } else {
            toast(getString(R.string.str_select_one_quantity))
        }
    }

    /**
     * Opens the options screen only for a product with a non-empty option list, passing all
     * options, the position and the current choices; the result returns under request 206 with the
     * same position.
     */
    override fun onOptionEdit(position: Int) {
        if (collectionsProductList[position].options != null) {
            collectionsProductList[position].options?.apply {
                if (!isEmpty()) {
                    val intent = Intent(this@CreateCollectionsActivity, OptionsSelectionActivity::class.java)
                    intent.putParcelableArrayListExtra("options", collectionsProductList[position].options)
                    intent.putExtra("position", position)
                    intent.putParcelableArrayListExtra(
                        "selectedOptions",
                        selectedProductAndOptionsList[position].options
                    )
                    startActivityForResult(intent, 206)
                }
            }
        }
    }

    override fun onDeleteProduct(position: Int, deletedItems: List<PublicProductModel>) {
    }

    /**
     * Maps each option to its id plus its non-null values; a null option list gives an empty
     * result. It is called with the sent copies, so only chosen options are mapped.
     */
    private fun getPrivateProductOptions(privateProductModel: PublicProductModel): ArrayList<PrivateProductOptions> {
        val privateProductOptions: ArrayList<PrivateProductOptions> = arrayListOf()
        if (privateProductModel.options != null) {
            privateProductModel.options?.let {
                it.forEach {
                    val options = PrivateProductOptions()
                    options.optionId = it._id
                    val optionValues = arrayListOf<ProductValuesModel>()
                    it.values?.let {
                        it.forEach {
                            if (it != null) {
                                optionValues.add(it)
                            }
                        }
                    }
                    options.values = optionValues
                    privateProductOptions.add(options)
                }
            }
        }
        return privateProductOptions
    }

    private fun validateCreateCollection() {
        val collectionName = uiEtCollectionDetailName.getString()
        // A name made only of whitespace is treated as empty and blocks the request.
        if (collectionName.trim() != "") {
            callServiceToPrivateProduct()
        } else {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        }
    }

    /**
     * Builds one payload entry per sent copy, taking code from id along with product id, quantity,
     * url and mapped options; with no products a snackbar shows and no request is made.
     */
    private fun callServiceToPrivateProduct() {
        val privateProduct: ArrayList<PrivateProductModelTemp> = arrayListOf()

        selectedProductAndOptionsList.forEach {
            val privateProductModelTemp = PrivateProductModelTemp()
            privateProductModelTemp.code = it.id
            privateProductModelTemp.productId = it.productId
            privateProductModelTemp.quantity = it.quantity
            privateProductModelTemp.url = it.url
            privateProductModelTemp.options = getPrivateProductOptions(it)
            privateProduct.add(privateProductModelTemp)
        }

        if (privateProduct.size != 0) {
            // The switch states go out as the strings "true" or "false".
            val paidByOrder = if (uiSwPaidByOrder.isChecked) "true" else "false"
            val paidByDelivery = if (uiSwPaidByDelivery.isChecked) "true" else "false"

            val storeCode: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                getPreferenceManager().storeCode
            )
            val userPkid: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                merchantPkid()
            )
            val productName: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                uiEtCollectionDetailName.text.toString()
            )
            // The amount is the text of the cost field, so it carries formatDecimal's formatting
            // of the summed row totals.
            val amount: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                uiEtCollectionDetailCost.text.toString()
            )
            val isDish: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                ""
            )
            val available: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                "true"
            )
            // The isPrivate value fills the isDeliveryPaid part with the paid-by-delivery switch; the
            // collection is marked private by linkType.
            val isPrivate: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                paidByDelivery
            )
            val payType: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                "cash"
            )
            val totalQuantity: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                "15"
            )
            val isPaidByOrder: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                paidByOrder
            )
            // The whole product list is sent as one JSON string in a plain-text part.
            val products: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                privateProduct.toJson()
            )
            val privateProductType: RequestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                "private"
            )

            // The dialog is dismissed in the callback before the result is checked, so it closes
            // on success and failure alike.
            showProgressDialog()

            // Arguments are positional and must stay in the order createPrivateProduct declares
            // its parameters.
            serviceApi.createPrivateProduct(
                storeCode, userPkid, productName, amount, isDish, available,
                isPrivate, payType, totalQuantity, isPaidByOrder, products, privateProductType
            ).call { data, error, success ->
                dismissProgress()
                when (success) {
                    Result.Success -> {
                        // The screen closes only when the success result carries data; a null body
                        // leaves it open without a message.
                        if (data != null) {
                            finish()
                        }
                    }
                    // Failures are passed to handle with this activity as the context.
                    Result.Failure -> error.handle(this@CreateCollectionsActivity)
                }
            }
        } else {
            showNegativeSnackBar(getString(R.string.str_select_minimum_one_product))
        }
    }

    private fun setListener() {
        uiBtnCreatePrivateProduct.setOnClickListener {
            validateCreateCollection()
        }
        // Request code 102 selects the branch in onActivityResult that replaces both lists.
        uiTvAddProductsToCollection.setOnClickListener {
            startActivityForResult(
                Intent(
                    this@CreateCollectionsActivity, AddProductsToCollectionActivity::class.java
                ), 102
            )
        }
    }

}
