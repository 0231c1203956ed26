/*
 * Shows the merchant's store categories in a three-column grid and lets the merchant pick one,
 * either during setup or when editing later. onCreate reads the screen identity from the intent,
 * labels the bottom button SAVE or NEXT, then loads the categories from the backend into a list
 * the adapter shares. The adapter reports each picked category id through selectedCategories,
 * which wires the button to the matching action. SAVE sends the id with the store code to the
 * backend and closes the screen; NEXT writes it into the stored profile and opens the location
 * screen.
 */
package com.raldano.tmmmtmerchant.activity

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.CategoriesAdapter
import com.raldano.tmmmtmerchant.db.updateStoreProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.CategoriesSelectedItem
import com.raldano.tmmmtmerchant.model.StoreCategoryModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_categories.*
import okhttp3.MediaType
import okhttp3.RequestBody

class CategoriesActivity : BaseActivity(), CategoriesSelectedItem /* Click listener from Adapter */ {

    /**
     * A three-column grid; it can be stored as LinearLayoutManager because GridLayoutManager is a
     * subclass of it.
     */
    private val layoutManager: LinearLayoutManager by lazy { GridLayoutManager(this, 3) }
    private lateinit var products: ArrayList<StoreCategoryModel>
    private lateinit var categoriesAdapter: CategoriesAdapter
    private var categoriesScreenIdentity: Int? = null


    /**
     * Runs at construction, before onCreate, so the list and adapter already exist when
     * setProductList attaches them; the adapter holds the same list instance that the fetch later
     * fills.
     */
    init {
        products = ArrayList()
        categoriesAdapter = CategoriesAdapter(this, products, this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        setupActionBar(uiTbStoreCategories)
        getScreenIdentity()
        setUpUI()
        setProductList()
    }

    /*
    * CATEGORIES SCREEN IDENTITY
    * Read from the launching intent, 0 when absent
    * */
    private fun getScreenIdentity() {
        // Any identity other than the store-categories constant, including a missing extra that
        // defaults to 0, is treated as the setup flow.
        intent?.let {
            categoriesScreenIdentity = it.getIntExtra("categoriesIdentityScreen", 0)
        }
    }

    /*
    * SET UP UI FROM CATEGORIES SCREEN
    * Identity 60 shows SAVE, anything else shows NEXT
    * Save is used to update categories list
    * */
    private fun setUpUI() {
        when (categoriesScreenIdentity) {
            Constants.STORE_CATEGORIES_IDENTITY -> {
                uiTvSaveOrNextCategories.text = getString(R.string.str_save)
            }
            else -> {
                uiTvSaveOrNextCategories.text = getString(R.string.str_next)
            }
        }
    }

    /**
     * Interface callback from the adapter on click of a category
     * @param position hold the id of category
     * */
    override fun selectedCategories(position: String) {
        // The label chosen in setUpUI acts as the mode flag here. Each pick replaces the button's
        // click listener, so only the last picked id is used. Until a category is picked, nothing
        // here gives the button a listener.
        when (uiTvSaveOrNextCategories.text) {
            getString(R.string.str_save) -> updateCategoriesListener(position)
            getString(R.string.str_next) -> setListener(position)
        }
    }

    /*
    * Update Categories
    * For UPDATING CATEGORIES
    * @callServiceToUpdateCategories
    * */
    private fun updateCategoriesListener(position: String) {
        uiTvSaveOrNextCategories.setOnClickListener {
            callServiceToUpdateCategories(position)
        }
    }

    private fun setListener(position: String) {
        uiTvSaveOrNextCategories.setOnClickListener {
            actionProceed(position)
        }
    }

    private fun actionProceed(position: String) {
        // The safe call means no id is written when the stored profile has no restaurantCategory.
        updateStoreProfileToDB {
            it.restaurantCategory?._id = position
        }

        // This path is only reached from setListener, so the label still reads NEXT and the
        // location screen opens.
        if (uiTvSaveOrNextCategories.text == getString(R.string.str_next)) {
            this.startActivityWithAnimation(StoreLocationActivity::class.java)
        }
    }

    /*
    * SETTING RECYCLER VIEW
    * FOR CATEGORIES LIST
    * */
    private fun setProductList() {
        uiRvCategories.layoutManager = layoutManager
        uiRvCategories.adapter = categoriesAdapter
        callServiceToProductActivity()
    }

    /*
    * FETCHING CATEGORY LIST FROM BACKEND
    * */
    private fun callServiceToProductActivity() {
        showProgressDialog()
        RestAdapter.noAuthService.getStoreCategory("https://api.example/api/v2/categories/merchant").call { service, error, result ->
            this.dismissProgress()

            when (result) {
                Result.Success -> {
                    // A success with null data leaves the grid unchanged. Otherwise the list is
                    // cleared and refilled in place, so the adapter's reference stays valid.
                    service?.data?.let {
                        products.clear()
                        products.addAll(it)
                        categoriesAdapter.orderItemList = products
                        categoriesAdapter.notifyDataSetChanged()
                    }
                }

                Result.Failure -> {
                    error.handle(this)
                }
            }
        }
    }

    private fun callServiceToUpdateCategories(selectedCategories: String) {
        val storeCode = this.getPreferenceManager().storeCode
        // The store code goes both as the first argument and as a plain-text part next to the
        // category id.
        val storeCodeBody = RequestBody.create(MediaType.parse("text/plain"), storeCode)
        val selectedCategoriesBody = RequestBody.create(MediaType.parse("text/plain"), selectedCategories)

        RestAdapter.noAuthService.updateStoreCategories(storeCode, storeCodeBody, selectedCategoriesBody).call { _, _, result ->
            when (result) {
                Result.Success -> {
                    // Closing the screen on success returns to the screen that launched it; on
                    // failure it stays open and shows a generic error.
                    finish()
                }

                Result.Failure -> {
                    this.showSomethingWrong()
                }
            }
        }
    }
}
