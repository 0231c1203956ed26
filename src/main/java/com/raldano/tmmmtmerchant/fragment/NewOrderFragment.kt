/*
 * Shows a merchant's incoming orders in a paged list and lets the merchant accept or decline them,
 * switch between online and offline, and see profile figures. When the view is created, the UI is
 * wired, the stored profile status sets the switch, and the profile and the first order page are
 * requested. Each resume also subscribes to badge changes in the local database, and each change
 * reloads page 1. One scroll listener object owns the paging state and the fetch method, so
 * pull-to-refresh, badge updates, order actions and the adapter callback all go through it. Server
 * answers update the adapter's list, the local database and the status views.
 */
package com.raldano.tmmmtmerchant.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import applikeysolutions.com.moonrefresh.MoonRefresh

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.NewOrderAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.db.BadgeModel
import com.raldano.tmmmtmerchant.db.RealmLiveData
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.db.getManagedBadgeFromDB
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateNewOrdersToDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateUserProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.listener.OrderListListener
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.warehouse.Constants

import kotlinx.android.synthetic.main.fragment_new_order.*

import org.jetbrains.anko.alert

/**
 * Registers itself as its adapter's OrderListListener in setUpUI, so accept, decline and timer
 * events from list rows come back to this class.
 */
class NewOrderFragment : Fragment(), OrderListListener {


    /**
     * Read once from the database when the fragment is constructed, then handed to the adapter
     * when the adapter is first built. Each successful order fetch overwrites it with that fetch's
     * badge argument, which is null except for reloads started by a badge change.
     */
    private var badgeModels: BadgeModel? = getBadgeFromDB()

    companion object {
        fun newInstance(): NewOrderFragment {
            return NewOrderFragment()
        }

        // Status values sent to the server and compared with the stored profile status. Null or
        // any value other than STATE_ON is shown as offline.
        private const val STATE_OFF = "OFF"
        private const val STATE_ON = "ON"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_order, container, false)


    }

    /**
     * The switch is set from the stored status before setListener runs. Setting isChecked after
     * the listener is attached would fire it and send a status change to the server.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpUI()
        changeSwitchStatus(getUserProfileFromDB()?.status)
        setListener()
        callServiceToMerchantProfile()
        setUpSwipeToRefresh()
    }

    private fun setUpSwipeToRefresh() {
        mPullToRefreshView.setOnRefreshListener(object : MoonRefresh.OnRefreshListener {
            override fun onRefresh() {
                // setRefreshing is posted to the view 500 ms later, while page 1 is requested at
                // once with no badge. The fetch callback never touches the refresh view.
                mPullToRefreshView.postDelayed(Runnable {mPullToRefreshView.setRefreshing() }, 500)
                newOrderListScrollListener.callServiceToGetOrderList()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        setupLiveData()
    }

    /**
     * Each badge change in the database reloads the first page and passes the new badge along.
     * Null emissions are ignored. The observer of an earlier resume is replaced, not added to.
     */
    private fun setupLiveData() {
        // Runs on every resume, and the lifecycle registry keeps one entry per observer, so
        // repeated resumes do not stack it.
        lifecycle.addObserver(notificationBadgeLiveData)
        notificationBadgeLiveData.removeObservers(this)
        notificationBadgeLiveData.observe(this, Observer<BadgeModel> { notificationBadge ->
            if (notificationBadge != null) {
                newOrderListScrollListener.callServiceToGetOrderList(notificationBadge)
            }
        })
    }

    /**
     * Wraps the managed badge query. Like the other property initializers, it is created when the
     * fragment is constructed, before any lifecycle callback.
     */
    private val notificationBadgeLiveData: RealmLiveData<BadgeModel> = RealmLiveData(getManagedBadgeFromDB())

    private fun setListener() {
        // Tapping the sheet header toggles it between expanded and collapsed.
        uiClBottomSheet.setOnClickListener { expandCloseSheet() }


        // Every user toggle sends the matching status to the server. The status views change only
        // after a success reply, in callServiceToChangeMerchantStatus.
        uiSwitchStatus.setOnCheckedChangeListener { _, isChecked ->
            callServiceToChangeMerchantStatus(if (isChecked) STATE_ON else STATE_OFF)
        }

        // Folds or unfolds the expandable layout depending on its current state.
        uiTvStatusBoard.setOnClickListener {
            if (uiExpandableLayout.isExpanded)
                uiExpandableLayout.collapse()
            else
                uiExpandableLayout.expand()
        }
    }

    /**
     * The adapter starts with an empty list, so the list stays empty until the first page answers.
     * The page 1 request at the end runs only after the adapter and scroll listener are attached.
     */
    private fun setUpUI() {
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet_new)
        uiRvOrders.layoutManager = historyLayoutManager
        uiRvOrders.itemAnimator = DefaultItemAnimator()

        newOrderAdapter.orderListener = this

        uiRvOrders.adapter = newOrderAdapter

        uiRvOrders.addItemDecoration(
            DividerItemDecorator(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.divider_gery
                ), 10
            )
        )
        // Attached before the first fetch, so later scrolls can request page 2 onward.
        uiRvOrders.addOnScrollListener(newOrderListScrollListener)
        newOrderListScrollListener.callServiceToGetOrderList()
    }

    /**
     * Any state other than expanded, including collapsed or settling, expands the sheet. Both
     * branches set isHideable to false so the sheet cannot be swiped away.
     */
    private fun expandCloseSheet() {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            sheetBehavior.isHideable = false
        } else {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheetBehavior.isHideable = false
        }
    }

    /**
     * Assigned in setUpUI, and reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<ConstraintLayout>


    /**
     * Unlike changeOnlineStatus, this also sets the switch, and it is called only from
     * onViewCreated for the initial state. Calling it after setListener would trigger the switch
     * listener and send another status request.
     */
    private fun changeSwitchStatus(status: String?) {
        if (status == STATE_ON) {
            uiSwitchStatus.isChecked = true
            uiRvToggleView.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )
            uiTvStatusBoard.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_sqr_online
            )
            uiTvStatusBoardLeftLeg.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )
            uiTvStatusBoardRightLeg.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )

            uiTvStatusDescription.text = getString(R.string.you_are_online)
            uiTvStatus.text = getString(R.string.online)
            uiTvStatusBoard.text = getString(R.string.open)
        } else {
            uiSwitchStatus.isChecked = false
            uiRvToggleView.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)

            uiTvStatusBoardRightLeg.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)
            uiTvStatusBoardLeftLeg.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)
            uiTvStatusBoard.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_sqr_anim)

            uiTvStatusDescription.text = getString(R.string.you_are_offline)
            uiTvStatus.text = getString(R.string.offline)
            uiTvStatusBoard.text = getString(R.string.close)
        }
    }

    /**
     * Repaints the status views after a confirmed change but leaves the switch alone, since the
     * user already moved it. Null or any value other than STATE_ON shows offline.
     */
    private fun changeOnlineStatus(status: String?) {
        if (status == STATE_ON) {
            uiTvStatusBoard.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_sqr_online
            )
            uiTvStatusBoardLeftLeg.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )
            uiTvStatusBoardRightLeg.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )


            uiRvToggleView.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.bg_toggle_change_anim_online
            )
            uiTvStatusDescription.text = getString(R.string.you_are_online)
            uiTvStatus.text = getString(R.string.online)
            uiTvStatusBoard.text = getString(R.string.open)

        } else {
            uiRvToggleView.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)
            uiTvStatusBoard.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_sqr_anim)
            uiTvStatusBoardLeftLeg.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)
            uiTvStatusBoardRightLeg.background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.bg_toggle_change_anim)

            uiTvStatusDescription.text = getString(R.string.you_are_offline)
            uiTvStatus.text = getString(R.string.offline)
            uiTvStatusBoard.text = getString(R.string.close)
        }
    }


    /**
     * Accepting sends status "1" at once, with no confirmation dialog.
     */
    override fun onOrderAccept(position: Int, orderId: String) {
        callServiceToManageOrder(orderId, "1")
    }

    /**
     * Declining asks first, and only Yes sends status "0". If the fragment has no activity, alert
     * is never built and nothing is sent.
     */
    override fun onOrderDecline(position: Int, orderId: String) {
        activity?.alert {
            message = getString(R.string.str_cancel_wraning)
            positiveButton(R.string.str_yes) {
                callServiceToManageOrder(orderId, "0")
            }
            negativeButton(R.string.str_no) {}
        }?.show()
    }

    /**
     * Invoked through OrderListListener and only reloads page 1, which also restarts scroll
     * paging.
     */
    override fun callAllOrderApiAfterFinishedTime() {
        newOrderListScrollListener.callServiceToGetOrderList()
    }

    /**
     * Both accept and decline end here. Page 1 is reloaded only when the reply's status exactly
     * equals Constants.STATUS_SUCCESS, and any other success reply is ignored without a message.
     */
    private fun callServiceToManageOrder(orderId: String, status: String) {
        activity?.showProgressDialog()

        val call = serviceApi.getOrderAccept(
            merchantPkid(), orderId,
            status
        )
        call.call { service, response, result ->
            activity?.dismissProgress()
            when (result) {
                Result.Success -> {
                    if (service?.status != null && service.status == Constants.STATUS_SUCCESS) {
                        newOrderListScrollListener.callServiceToGetOrderList()
                    }
                }
                Result.Failure -> {
                    response.handle(requireActivity())
                }
            }
        }
    }

    /**
     * Keeps orders whose orderStatus and productStatus form one of two pairs: ORDER_STATUS_NEW
     * with "ANY", or "CONF" with "ACC". Input order is preserved, so three orders of which only
     * the second matches give a one-item list. A fresh ArrayList is returned because the adapter's
     * items list is later appended to.
     */
    private fun getFilteredOrders(ordersList: ArrayList<OrderHistoryModel>): ArrayList<OrderHistoryModel> {
        val filteredOrders = ordersList

                .filter { order ->
                    (order.orderStatus == Constants.ORDER_STATUS_NEW && order.productStatus == "ANY") || (order.orderStatus == "CONF" && order.productStatus == "ACC")

                }
        val arrayListNewOrders = ArrayList<OrderHistoryModel>()
        arrayListNewOrders.addAll(filteredOrders)

        return arrayListNewOrders
    }

    /**
     * Fills the profile summary once per view creation; no other path in this fragment refreshes
     * it.
     */
    private fun callServiceToMerchantProfile() {
        activity?.showProgressDialog(getString(R.string.str_loading))
        val call = RestAdapter.noAuthService.MerchantProfile(merchantPkid())
        call.call { profile, response, result ->
            activity?.dismissProgress()
            // Left before the answer: there are no views to fill.
            if (view == null) return@call
            when (result) {
                Result.Success -> {
                    // Stays false only when the body is null, and in that case the generic error
                    // is shown.
                    var status = false

                    if (profile != null) {


                        // Formatted with formatDecimal. A null wallet or balance sets the text to
                        // null.
                        uiTvProfileWalletBalance.text =
                            profile.wallet?.balance?.formatDecimal()
                        // This figure and each of those below fall back to the text "0.00" when
                        // its source value is null.
                        if (profile.totalReceivedOrders != null && profile.totalReceivedOrders?.toInt().toString() != "") {
                            uiTvProfileTotalReceiveOrders.text =
                                profile.totalReceivedOrders?.toInt().toString()
                        } else {
                            uiTvProfileTotalReceiveOrders.text = "0.00"
                        }

                        if (profile.thisWeekStats?.totalCost != null && profile.thisWeekStats?.totalCost.toString() != "") {
                            uiTvProfileWeeklyOrders.text =
                                profile.thisWeekStats?.ordercount.toString()
                        } else {
                            uiTvProfileWeeklyOrders.text = "0.00"
                        }

                        if (profile.previousWeekStats?.totalCost != null && profile.previousWeekStats?.totalCost.toString() != "") {
                            uiTvProfileLastWeekIncome.text =
                                profile.previousWeekStats?.totalCost.toString()
                        } else {
                            uiTvProfileLastWeekIncome.text = "0.00"
                        }

                        if (profile.thisWeekStats?.totalCost != null && profile.thisWeekStats?.totalCost.toString() != "") {
                            uiTvProfileThisWeekIncome.text =
                                profile.thisWeekStats?.totalCost.toString()
                        } else {
                            uiTvProfileThisWeekIncome.text = "0.00"
                        }

                        if (profile.lastOrderCost != null && profile.lastOrderCost.toString() != "") {
                            lastOrderCost.text =
                                profile.lastOrderCost.toString()
                        } else {
                            lastOrderCost.text = "0.00"
                        }


                        status = true
                    }
                    if (!status) {
                        activity?.showSomethingWrong()
                    }
                }
                Result.Failure -> {
                    // A failure with a null response is dropped without any message.
                    if (response != null) {
                        response.handle(requireActivity())
                    }
                }

            }
        }
    }

    /**
     * On a success reply, the server status is lowercased before it is compared with
     * Constants.STATUS_SUCCESS. The new status is then saved into the stored profile, so the next
     * onViewCreated starts the switch in the same state.
     */
    private fun callServiceToChangeMerchantStatus(status: String) {
        activity?.showProgressDialog()

        val call = RestAdapter.noAuthService.setChefStatus(merchantPkid(), status)
        call.call { service, response, result ->
            activity?.dismissProgress()
            // Re-enabled on every answer, success or failure. The safe call skips it when the view
            // is gone.
            uiRvToggleView?.isEnabled = true
            when (result) {
                Result.Success -> {
                    if (service?.status?.toLowerCase() == Constants.STATUS_SUCCESS) {
                        // Persist the new status locally before updating the UI
                        val userProfile = getUserProfileFromDB()
                        userProfile?.status = status
                        userProfile?.let { saveAndUpdateUserProfileToDB(it) }
                        // The views are repainted only while the fragment still has a view, but
                        // the stored profile is updated either way.
                        if (view != null) changeOnlineStatus(status)
                    }
                }
                Result.Failure -> {
                    response.handle(requireActivity())
                }
            }
        }
    }

    /**
     * Lazy, so it is built on first use in setUpUI, when activity is available. onScrolled reads
     * its counts from this same instance.
     */
    private val historyLayoutManager by lazy { LinearLayoutManager(activity) }

    /**
     * Built on first access in setUpUI, with an empty list and whatever badge badgeModels holds at
     * that moment.
     */
    private val newOrderAdapter by lazy {
        NewOrderAdapter(
            requireActivity(),
            ArrayList(),
            badgeModels
        )
    }

    /**
     * Holds both the scroll trigger and the fetch, so the paging state stays beside the code that
     * changes it.
     */
    private val newOrderListScrollListener = object : RecyclerView.OnScrollListener() {

        // Loading state for scroll paging. Pull-to-refresh, badge updates and order actions call
        // page 1 directly, which starts the paging over.
        private var isLastPage: Boolean = false
        private var isLoading: Boolean = false
        private val PAGE_SIZE = 10
        // Holds the next page number for scroll loads; each loaded page moves it on. Page 1 comes
        // from the default call, so this starts at 2.
        private var nextPage = 2

        // Requests the next page once the last item is on screen. For example, with 10 items
        // loaded and 5 visible starting at position 5, 5 + 5 >= 10, so page nextPage is requested.
        // Lists shorter than PAGE_SIZE never page, and isLoading blocks repeat requests while one
        // is out.
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = historyLayoutManager.childCount
            val totalItemCount = historyLayoutManager.itemCount
            val firstVisibleItemPosition = historyLayoutManager.findFirstVisibleItemPosition()

            if (!isLoading && !isLastPage) {
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0
                    && totalItemCount >= PAGE_SIZE
                ) {
                    callServiceToGetOrderList(null, nextPage)
                    isLoading = true
                }
            }
        }

        // The defaults give page 1 of 20 orders with no badge. Only onScrolled passes a later
        // page, and only setupLiveData passes a badge.
        fun callServiceToGetOrderList(
            badgeModel: BadgeModel? = null,
            page: Int = 1,
            pageCount: Int = 20
        ) {
            // Page and page size are sent as strings, together with merchantPkid and the fixed
            // "INS" and "default" arguments.
            val call = serviceApi.fetchAllOrders(
                page.toString(),
                merchantPkid(),
                "INS",
                "default",
                pageCount.toString()
            )

            call.call { service, response, result ->
                // A scroll load has ended, whatever its answer.
                if (page > 1) isLoading = false
                when (result) {

                    Result.Success -> {
                        var status = false
                        if (service?.data != null) {
                            val serviceData = service.data
                            // Page 1 replaces the adapter's items with the filtered orders from
                            // this response, and later pages are appended. A page 1 with no
                            // matching orders leaves the list empty; a short page is the last.
                            if (page == 1) newOrderAdapter.items = getFilteredOrders(serviceData) else newOrderAdapter.items.addAll(getFilteredOrders(serviceData))
                            // Follows the page just loaded, so a page 1 reload sets scroll paging
                            // back to page 2.
                            nextPage = page + 1
                            // Compares the raw count before filtering. With pageCount 20, a page
                            // of 20 orders keeps paging open even if the filter kept none, while a
                            // page of 12 closes it.
                            isLastPage = serviceData.size < pageCount
                            badgeModels = badgeModel
                            newOrderAdapter.notifyDataSetChanged()
                            status = true
                            // Every returned order id is saved to the local database, including
                            // orders the filter dropped.
                            serviceData.forEach {
                                saveAndUpdateNewOrdersToDB(it.id)
                            }

                        }

                        // A success reply without data shows the generic error.
                        if (!status) {
                            requireActivity().showSomethingWrong()
                        }
                    }
                    Result.Failure -> {
                        if (response != null) {
                            response.handle(requireActivity())
                        }
                    }

                }
            }
        }
    }

}
