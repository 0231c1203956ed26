/*
 * Shows the merchant's order history as a paged list in a RecyclerView, with the ArrowTab at the
 * top choosing between finished and cancelled orders. Selecting a tab requests page 1 of that
 * status, which replaces the list, and scrolling to the end requests further pages of the same
 * status. The scroll listener object holds the paging state (loading and last-page flags, next
 * page, current status) that both paths read and that the response callback updates.
 */
package com.raldano.tmmmtmerchant.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raldano.arrowtab.ArrowTab
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.OrderHistoryAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.fragment_history.*
import kotlinx.android.synthetic.main.fragment_history.view.*

class OrderHistoryFragment : Fragment() {

    companion object {
        fun newInstance(): OrderHistoryFragment {
            return OrderHistoryFragment()
        }
    }

    // Created lazily and shared by the RecyclerView and the scroll listener, which reads its child
    // count and positions to detect the end of the list.
    private val historyLayoutManager: LinearLayoutManager by lazy { LinearLayoutManager(activity) }

    // Lazy, so it is built on first use; requireActivity throws if the fragment is not attached at
    // that point.
    internal val historyAdapter: OrderHistoryAdapter by lazy { OrderHistoryAdapter(requireActivity()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.uiRvHistory.let { recyclerView ->
            with(recyclerView) {
                layoutManager = historyLayoutManager
                itemAnimator = DefaultItemAnimator()
                addItemDecoration(DividerItemDecorator(ContextCompat.getDrawable(requireActivity(), R.drawable.divider_gery), 10))
                addOnScrollListener(historyListScrollListener)
                adapter = historyAdapter
            }
        }

        view.uiArrowTabTop.setSelection(0)
        setListeners()
    }


    private fun setListeners() {
        // Tab 0 loads finished orders and any other index loads cancelled ones; each selection
        // restarts at page 1 with 10 items, so the previous list is cleared when the response
        // arrives.
        uiArrowTabTop.setSelectionListener(object : ArrowTab.SelectionListener {
            override fun onTabSelected(which: Int) {
                if (which == 0) {
                    historyListScrollListener.callServiceToGetHistoryList(1, 10, Constants.ORDER_STATUS_FINISHED)
                } else {
                    historyListScrollListener.callServiceToGetHistoryList(1, 10, Constants.ORDER_STATUS_CANCELLED)
                }
            }
        })
    }

    // Initialized when the fragment is constructed, so it already exists when onViewCreated
    // registers it even though it is declared further down.
    private val historyListScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = historyLayoutManager.childCount
            val totalItemCount = historyLayoutManager.itemCount
            val firstVisibleItemPosition = historyLayoutManager.findFirstVisibleItemPosition()

            if (!isLoading && !isLastPage) {
                // Fires when the last item is on screen. For example, 10 items with 6 visible from
                // position 4 gives 6 + 4 >= 10. An empty list reports position -1 and is skipped,
                // and a first page shorter than PAGE_SIZE never triggers a scroll load.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                    // The next page of the shown tab's status; a loaded page moves the value on, so
                    // the first scroll load asks for page 2.
                    callServiceToGetHistoryList(nextPage, 10, status)
                    // Blocks repeat requests from further scroll events until the response
                    // clears it.
                    isLoading = true
                }
            }
        }

        // Set when a response brings fewer than PAGE_SIZE items, which stops scroll loads until a
        // full page arrives again.
        var isLastPage = false
        var isLoading = false
        val PAGE_SIZE = 10
        // Next page to request when the list is scrolled to its end
        private var nextPage = 2
        // Status of the list shown, which scroll loads continue
        private var status = Constants.ORDER_STATUS_FINISHED
        // Page and page size are sent as strings, and the status is stored first so later scroll
        // loads keep to the tab that made this call.
        fun callServiceToGetHistoryList(page: Int, pageCount: Int, historyStatus: String) {
            status = historyStatus
            serviceApi.getOrderHistory(historyStatus, page.toString(), merchantPkid(), "INS", "default", pageCount.toString()).call { responseByGson: Service<ArrayList<OrderHistoryModel>>?, errorResponse: ErrorResponse?, result: Result ->
                when (result) {
                    Result.Success -> {
                        // A success without data resets the loading flag so scrolling can retry,
                        // but leaves the list and footer unchanged.
                        if (responseByGson?.data != null) {
                            historyAdapter.removeFooter()
                            // Page 1 comes from a tab selection, so it replaces the current rows
                            // instead of appending.
                            if (page == 1) {
                                historyAdapter.clear()
                            }
                            val data: ArrayList<OrderHistoryModel> = responseByGson.data!!
                            // A full page, for example 10 items, implies more may follow and adds
                            // a footer. A short page, for example 7 items, marks the end with no
                            // footer.
                            if (data.size >= PAGE_SIZE) {
                                historyAdapter.addAll(data)
                                historyAdapter.addFooter()
                                isLastPage = false
                            } else {
                                historyAdapter.addAll(data)
                                isLastPage = true
                            }

                            isLoading = false
                            // Advanced only on a successful page, so a failed page is requested
                            // again by the next scroll.
                            nextPage = page + 1
                        } else {
                            isLoading = false
                            activity?.showSomethingWrong()
                        }
                    }

                    Result.Failure -> {
                        // Drops the footer even when there is no error body to report; the same
                        // page is asked again on the next scroll.
                        historyAdapter.removeFooter()
                        isLoading = false

                        if (errorResponse != null) {
                            errorResponse.handle(requireActivity())
                        }
                    }
                }
            }
        }

    }

}
