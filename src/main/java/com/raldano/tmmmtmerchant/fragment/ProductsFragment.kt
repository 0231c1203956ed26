/*
 * Shows the store's products in a list and lets the user create or delete them. The create button
 * is wired once when the view is made. Each resume re-attaches the same adapter and fetches page 1
 * of the product list, replacing all adapter items. A delete starts from the adapter's row
 * callback, goes through a yes/no dialog and a delete request, and on success the list is fetched
 * again so the rows match the server.
 */
package com.raldano.tmmmtmerchant.fragment

import android.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.CreateNewProductActivity
import com.raldano.tmmmtmerchant.adapter.ProductsAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.deleteProductListener
import com.raldano.tmmmtmerchant.model.PublicProductListModels
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getDrawableById
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation

class ProductsFragment : BaseFragment(),deleteProductListener {


    /**
     * Built on first use, which happens in setUpProductList after the view exists, so
     * requireActivity has an attached activity. Passing this fragment as the listener routes row
     * delete clicks to clicklistener.
     */
    private val productsAdapter: ProductsAdapter by lazy {
        ProductsAdapter(
            requireActivity(),
            ArrayList<PublicProductModel>(),
            this@ProductsFragment
        )

    }


    /**
     * Read once when the fragment is constructed; if it is null, the delete request sends a null
     * restaurant id.
     */
    private val userDbModel: UserDbModel? = getUserProfileFromDB()



    override fun onCreateView(): Int {
        return R.layout.fragment_products
    }


    override fun onViewCreated(view: View) {
        setListener()
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume makes a product added in CreateNewProductActivity appear on
        // return.
        setUpProductList()

    }

    companion object {
        fun newInstance(): ProductsFragment {
            return ProductsFragment()
        }
    }

    private fun setListener() {
        // view!! holds only after the view is created, which is why this runs from onViewCreated.
        view!!.findViewById<AppCompatButton>(R.id.uiBtnCreateProduct)
            .setOnClickListener {
                requireActivity().startActivityWithAnimation(CreateNewProductActivity::class.java)
            }

    }

    /**
     * The adapter supplies the row's productCode and sortedIndex; both reach deleteProduct
     * unchanged.
     */
    override fun clicklistener(productCode: String?, sortedIndex: String?) {
        alertDialogNew(productCode, sortedIndex)


    }

    private fun setUpProductList() {

        view!!.findViewById<RecyclerView>(R.id.uiRvProducts).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            // Each resume comes back here; the divider is added once.
            if (itemDecorationCount == 0) addItemDecoration(
                DividerItemDecorator(
                    requireActivity().getDrawableById(R.drawable.divider_gery), 10
                )
            )
            isNestedScrollingEnabled = false
            // The same adapter instance is set each time, so old rows stay visible until the new
            // response replaces them.
            adapter = productsAdapter
        }
        callServiceToGetProductList()


    }


    private fun alertDialogNew(productCode: String?, sortedIndex: String?) {


        alertDialog(productCode, sortedIndex)

    }


    private fun alertDialog(productCode: String?, sortedIndex: String?) {

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.are_you_sure)
        // Only the yes button deletes; no just cancels the dialog.
        builder.setMessage(R.string.delete_warning)
            .setPositiveButton(R.string.str_yes) { dialog, id ->
                deleteProduct(productCode, sortedIndex)

            }
            .setNegativeButton(R.string.str_no) { dialog, id ->
                dialog.cancel()
            }

        builder.show()
    }


    /**
     * With the defaults, page 1 is requested with a page size of 50, both sent as strings; the
     * store code comes from preferences and is null if no activity is attached.
     */
    private fun callServiceToGetProductList(pageCount: Int = 50, page: Int = 1) {
        requireActivity().showProgressDialog(getString(R.string.str_loading))
        RestAdapter.noAuthService.PublicProductList(
            activity?.getPreferenceManager()?.storeCode,
            false,
            pageCount.toString(),
            page.toString()
        )
            .call { response: PublicProductListModels?, errorResponse, result ->
                // The screen may have been left before the request ended (a failed request reaches
                // here outside call's catch): then there is no activity here.
                activity?.dismissProgress()
                when (result) {
                    Result.Success -> {
                        // run yields true only for a non-null response; a success with no body
                        // falls through to the generic error.
                        val isValidResponse = response?.run {
                            productsAdapter.items = response.data
                            productsAdapter.notifyDataSetChanged()
                            true
                        } ?: false
                        if (!isValidResponse) {
                            showSomethingWrong()
                        }
                    }
                    // The error is handled only while an activity is still present.
                    Result.Failure -> activity?.let { errorResponse?.handle(it) }
                    else -> {
                    }
                }
            }


    }

    private fun deleteProduct(productCode: String?, sortedIndex: String?) {

        // No progress dialog is shown for the delete itself; one appears only when the refresh
        // starts.
        RestAdapter.noAuthService.deleteProduct(

            productCode, userDbModel?.restaurantCode?._id, sortedIndex, true
        )
            .call { response, errorResponse, result ->
                when (result) {
                    Result.Success -> {
                        // The whole list is reloaded instead of removing the row locally.
                        callServiceToGetProductList()
                    }
                    Result.Failure -> {
                        // The errorResponse is ignored here; every failed delete gets the same
                        // generic message.
                        showSomethingWrong()
                    }
                    else -> {
                    }
                }
            }
    }
}
