/*
 * Lets the user pick products from the store's public product list and hands the picks back to the
 * starting activity as a result. onCreate reads the incoming id text, attaches the list to the
 * adapter, then fetches one page of products; products whose ids were passed in start out
 * selected. The adapter reports taps through the listener callbacks, which add or remove entries
 * in selectedProductList by position in addedProductList. Tapping the done view puts
 * selectedProductList into the result Intent under "addedProduct" and finishes.
 */
package com.raldano.tmmmtmerchant.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.UpdateProductsToCollectionAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.AddToCollectionListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getDrawableById
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong

class AddProductsToUpdateCollectionsActivity : BaseActivity(), AddToCollectionListener {



    /**
     * Filled from the "productIds" extra in setUpUi and may be null, so every read goes through
     * orEmpty.
     */
    private var productIds : String? = null


    /**
     * Lazy, so productIds is read when the adapter is first used; setUpUi must have run by then.
     */
    private val productsAdapter by lazy { UpdateProductsToCollectionAdapter(this,ArrayList(),this,productIds.orEmpty()) }

    /**
     * The fetched page; adapter positions index into it, so it must hold the same list the adapter
     * shows.
     */
    private var addedProductList: ArrayList<PublicProductModel> = ArrayList()

    /**
     * Products returned to the caller; both preselection and taps add to it.
     */
    private var selectedProductList: ArrayList<PublicProductModel> = ArrayList()

    private var collectionsProduct: ArrayList<PublicProductModel> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_product_to_collection)
        // Must run before setUpRecyclerView, which first touches the lazy adapter that captures
        // productIds.
        setUpUi()
        setUpRecyclerView()
        setListener()
    }

    private fun setUpUi(){

        productIds = intent.getStringExtra("productIds")

    }

    private fun setListener(){

        findViewById<AppCompatTextView>(R.id.uiTvUpdateCollectionDone).setOnClickListener {
            actionProceed()
        }

    }

    /**
     * setResult delivers this Intent to whichever activity started this one, whatever class it
     * names.
     */
    private fun actionProceed(){
        val intent = Intent(this, CollectionDetailActivity::class.java)
        intent.putParcelableArrayListExtra(
            "addedProduct",
            selectedProductList
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    private fun setUpRecyclerView(){
        findViewById<RecyclerView>(R.id.uiRvUpdateProductToCollection).apply {
            layoutManager = LinearLayoutManager(this@AddProductsToUpdateCollectionsActivity)
            addItemDecoration(
                DividerItemDecorator(
                    this@AddProductsToUpdateCollectionsActivity.getDrawableById(R.drawable.divider_gery), 10
                )
            )
            isNestedScrollingEnabled = false
            adapter = productsAdapter
        }
        callServiceToGetProductList()
    }

    /**
     * With the defaults only the first page of 50 products is requested. The progress dialog is
     * dismissed before the result is checked, so it closes on success and on failure alike.
     */
    private fun callServiceToGetProductList(pageCount: Int = 50, page: Int = 1) {
        showProgressDialog(getString(R.string.str_loading))
        RestAdapter.noAuthService.PublicProductList(
                getPreferenceManager().storeCode,
                isDeleted = false,
                count = pageCount.toString(),
                page = page.toString()
            ).call { productResponse, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {

                    var dataFound = false

                    // A null response leaves dataFound false, which shows the generic error
                    // instead.
                    productResponse?.let { list ->
                        dataFound = true
                        // The cast assumes list.data is an ArrayList; the adapter gets the same
                        // list object, keeping positions aligned.
                        addedProductList = list.data as ArrayList
                        for(addedData in addedProductList){
                            // productIds holds the ids passed in as comma-separated text; a product
                            // is preselected when its id is one of them.
                            if(productIds.orEmpty().split(",").contains(addedData.productId.toString())){
                                // Preselected items get the same edit mode and quantity of 1 that
                                // a tap gives; for "12,40", the products with ids 12 and 40 are in
                                // selectedProductList before any tap.
                                addedData.isEditMode = true
                                addedData.quantity = 1
                                selectedProductList.add(addedData)
                            }
                        }
                        productsAdapter.apply {
                            items = list.data
                        }.notifyDataSetChanged()
                    }
                    if (!dataFound)
                        showSomethingWrong()
                }
                Result.Failure -> {
                    error?.handle(this)
                }
            }
        }
    }

    /**
     * Called from the adapter on a tap; the item is added without checking whether it is already
     * in the list.
     */
    override fun selectedProducts(position: Int){
        val item = addedProductList[position]

        item.apply {
            isEditMode = true
            quantity = 1
        }

        selectedProductList.add(item)
    }

    /**
     * remove drops only the first entry equal to the item; isEditMode and quantity stay as they
     * were set.
     */
    override fun unSelectedProducts(position: Int){
        val item = addedProductList[position]


        selectedProductList.remove(item)

    }
}
