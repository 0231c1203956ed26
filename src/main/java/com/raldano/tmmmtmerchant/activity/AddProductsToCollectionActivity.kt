/*
 * Loads the store's products from the public product endpoint into a list, lets the user pick
 * some, and returns the picks to the calling activity. The adapter reports taps by position
 * through AddToCollectionListener. Those positions index addedProductList, which is replaced by
 * each loaded page, so it must stay in line with the adapter's items. Each picked product gets
 * quantity 1 and goes into selectedProductList. Tapping Done returns that list with RESULT_OK
 * under "addedProduct" and finishes.
 */
package com.raldano.tmmmtmerchant.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.AddProductsToCollectionAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.AddToCollectionListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getDrawableById
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.handle
import kotlinx.android.synthetic.main.activity_add_products_to_collection.*

class AddProductsToCollectionActivity : BaseActivity(), AddToCollectionListener {
    // Built on first use in setUpRecyclerView with an empty list until the fetch fills it; this
    // activity is both the context and the selection listener.
    private val productsAdapter by lazy { AddProductsToCollectionAdapter(this, ArrayList(), this) }
    private var addedProductList = ArrayList<PublicProductModel>()
    // Holds the same model objects taken from addedProductList, and unSelectedProducts removes
    // them by equals.
    private var selectedProductList = ArrayList<PublicProductModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_products_to_collection)
        setUpRecyclerView()
        setListener()
    }

    private fun setListener() {
        uiTvDone.setOnClickListener {
            proceedAction()
        }
    }

    private fun proceedAction() {
        Intent().run {
            putParcelableArrayListExtra("addedProduct", selectedProductList)
            setResult(Activity.RESULT_OK, this)
        }
        finish()
    }

    private fun setUpRecyclerView() {
        uiRvAddProductsToCollection.run {
            layoutManager = LinearLayoutManager(this@AddProductsToCollectionActivity)
            // Inserts the grey divider drawable between rows, with 10 passed to
            // DividerItemDecorator.
            val dividerItemDecorationHorizontal = DividerItemDecorator(this@AddProductsToCollectionActivity.getDrawableById(R.drawable.divider_gery), 10)
            addItemDecoration(dividerItemDecorationHorizontal)
            isNestedScrollingEnabled = false
            adapter = productsAdapter
        }
        callServiceToGetProductList()
    }

    // With the defaults, only the first page of up to 50 products is requested.
    private fun callServiceToGetProductList(pageSize: Int = 50, pageNumber: Int = 1) {
        showProgressDialog(getString(R.string.str_loading))
        RestAdapter.noAuthService.PublicProductList(getPreferenceManager().storeCode, false,
                pageSize.toString(), pageNumber.toString()).call { response, errorResponse, result ->
            dismissProgress()
            when (result) {
                Result.Failure -> errorResponse?.handle(this@AddProductsToCollectionActivity)
                Result.Success -> {
                    response?.run {
                        // Kept for looking up items by position in the selection callbacks.
                        addedProductList = data as ArrayList
                        productsAdapter.items = data
                        productsAdapter.notifyDataSetChanged()
                    } ?: kotlin.run {
                        showSomethingWrong()
                    }
                }
            }
        }
    }

    override fun selectedProducts(position: Int) {
        addedProductList[position].run {
            // Sets the quantity on the shared model object itself, so the item returned to the
            // caller carries quantity 1.
            quantity = 1
            selectedProductList.add(this)
        }
    }

    override fun unSelectedProducts(position: Int) {
        // Removes the first selected item equal to the one at this position; nothing changes if it
        // was never selected.
        selectedProductList.remove(addedProductList[position])
    }
}
