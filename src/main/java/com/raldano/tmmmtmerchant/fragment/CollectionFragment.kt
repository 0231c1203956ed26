/*
 * Lists the store's private collections and lets the user delete one after confirming. Every
 * onResume binds the RecyclerView and requests page 1 with 50 items under a progress dialog. On
 * success the adapter's items are replaced; on failure the error is handled against the activity.
 * The adapter is given this fragment as its DeletePrivateProduct and reports a product id to
 * clickListener. Choosing yes sends a delete, and when it succeeds the list is requested again.
 */
package com.raldano.tmmmtmerchant.fragment

import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.CreateCollectionsActivity
import com.raldano.tmmmtmerchant.adapter.CollectionAdapter
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.DeletePrivateProduct
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation

class CollectionFragment : BaseFragment(), DeletePrivateProduct {

    /**
     * Lazy, because requireActivity throws before the fragment is attached; the first use is in
     * onResume.
     */
    private val collectionsAdapter by lazy { CollectionAdapter(requireActivity(), arrayListOf(), this) }
    /**
     * Read once when the fragment object is built, not on each resume.
     */
    private val userDbModel: UserDbModel? = getUserProfileFromDB()

    companion object {
        fun newInstance(): CollectionFragment = CollectionFragment()
    }

    override fun onCreateView(): Int {
        return R.layout.fragment_collection
    }

    override fun onViewCreated(view: View) {
        setUpListener()
    }

    private fun setUpListener() {
        view!!.findViewById<AppCompatButton>(R.id.uiBtnCreateCollection).setOnClickListener {
            requireActivity().startActivityWithAnimation(CreateCollectionsActivity::class.java)
        }
    }

    private fun setUpCollectionList() {
        // Runs on every resume, setting the same adapter again before each reload.
        view!!.findViewById<RecyclerView>(R.id.uiRvCollectionList).run {
            layoutManager = LinearLayoutManager(requireActivity())
            adapter = collectionsAdapter
        }
        callServiceToGetCollectionList()
    }

    override fun onResume() {
        super.onResume()
        setUpCollectionList()
    }

    /**
     * Defaults give page 1 of 50 items; the delete path relies on them too.
     */
    private fun callServiceToGetCollectionList(
        pageCount: Int = 50,
        page: Int = 1
    ) {
        requireActivity().showProgressDialog(getString(R.string.str_loading))
        // The store code is null when the activity is gone or the preference is unset, and it is
        // sent as is.
        RestAdapter.noAuthService.CollectionsList(activity?.getPreferenceManager()?.storeCode,
            "private", pageCount.toString(), page.toString(), false).call { data, error, type ->
            // The screen may have been left before the request ended (a failed request reaches here
            // outside call's catch): then there is no activity here.
            activity?.dismissProgress()
            when (type) {
                Result.Success -> {
                    // run returns data, so result is null only when the body is missing; that case
                    // shows the generic error.
                    val result = data?.run {
                        // Replaces the whole list, and notifyDataSetChanged redraws every row.
                        collectionsAdapter.items = data.data
                        collectionsAdapter.notifyDataSetChanged()
                        data
                    }
                    result ?: run {
                        showSomethingWrong()
                    }
                }
                // A failure with a null error shows nothing.
                Result.Failure -> {
                    error?.run {
                        activity?.let { error.handle(it) }
                    }
                }
            }
        }
    }

    /**
     * Called with a product id by the adapter; deletion waits for the user's confirmation.
     */
    override fun clickListener(productId: String?) {
        alertDialog(productId)
    }

    /**
     * No keeps the item: cancel only closes the dialog and no request is sent.
     */
    private fun alertDialog(productId: String?) {
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setTitle(R.string.are_you_sure)
        dialogBuilder.setMessage(R.string.delete_warning)
            .setPositiveButton(R.string.str_yes) { _, _ ->
                deletePrivateProduct(productId)
            }
            .setNegativeButton(R.string.str_no) { dialog, _ ->
                dialog.cancel()
            }
        dialogBuilder.show()
    }

    private fun deletePrivateProduct(productId: String?) {
        // No progress dialog is shown, and a null productId is passed through unchanged.
        RestAdapter.noAuthService.deletePrivateProduct(productId,"private").call { data, error, type ->
            when (type) {
                Result.Success -> {
                    // Reloads page 1 so the deleted item drops out of the list.
                    callServiceToGetCollectionList()
                }
                Result.Failure -> {
                    // Error details are ignored here; the user sees only the generic message.
                    showSomethingWrong()
                }
            }
        }
    }
}
