/*
 * Shows the details of one past order: it reads a serialized order from the launching intent and
 * fills the header views with its id, date, distance, duration and costs. It then asks the service
 * for the full order by id and lists its items in the RecyclerView. Data moves from the intent
 * bundle through getBundleExtras to callServiceToGetOrderDetails, then into orderModel, and
 * loadOrdersItems turns it into an adapter. onCreate sets up the layout, toolbar and list before
 * reading the extras, so the list is ready when the response arrives.
 */
package com.raldano.tmmmtmerchant.activity

import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.OrderItemAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.formatUTC
import com.raldano.tmmmtmerchant.util.getDrawableById
import com.raldano.tmmmtmerchant.util.getOrderItemList
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_order_history_details.*

class OrderHistoryDetailActivity : BaseActivity() {

    // These three cost fields are set only when delivery is unpaid, so they stay null when
    // delivery is already paid.
    private var deliveryCost: Double? = null
    private var purchaseCost: Double? = null
    private var totalCost: Double? = null
    // Holds the order returned by the service; it is set only on a successful, non-null response
    // and read by loadOrdersItems.
    private var orderModel: OrderHistoryModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history_details)
        setupActionBar(uiTbOrderHistoryDetail)
        // The RecyclerView gets its layout manager and decoration here, before the fetch started
        // from getBundleExtras can attach an adapter.
        initRecyclerView()
        getBundleExtras()

    }

    // The code expects a bundle "orderDetails" holding a serializable "orders" entry; if either is
    // absent, or the value is another type, the call or cast throws.
    private fun getBundleExtras() {
        val bundle = intent.getBundleExtra("orderDetails")
        val orderDetailsModel = bundle.getSerializable("orders") as OrderHistoryModel
        uiTvDetailOrderHistory.text = orderDetailsModel.id
        // With delivery paid, the total is the product total alone, and the delivery cost stays
        // visible but struck through.
        if (orderDetailsModel.products?.isDeliveryPaid == true) {
            // Delivery already paid: strike through its cost
            uiTvDetailDeliveryCost.paintFlags = uiTvDetailDeliveryCost.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            uiTvDetailTotalCost.text = orderDetailsModel.products!!.totalCost.toString()
        } else {
            purchaseCost = orderDetailsModel.products?.totalCost
            deliveryCost = orderDetailsModel.deliveryCost
            // The sum is built only when both values are non-null, for example delivery 5.0 plus
            // purchase 20.0 gives 25.0; if either is null, totalCost is null.
            totalCost = deliveryCost?.let { del -> purchaseCost?.let { pur -> del + pur } }
            uiTvDetailTotalCost.text = totalCost?.formatDecimal()
        }
        uiTvDetailDate.text = orderDetailsModel.createdAt?.formatUTC(Constants.DATE_FORMAT_WITH_DAY)
        uiTvDetailDistance.text = orderDetailsModel.distance?.formatDecimal()
        uiTvDetailDuration.text = orderDetailsModel.duration.toString()
        uiTvDetailDeliveryCost.text = orderDetailsModel.deliveryCost.toString()
        uiTvDetailPurchaseCost.text = "SR " + orderDetailsModel.products?.totalCost.toString()
        // The header comes from the bundle copy, while the item list waits for the fetch keyed by
        // the same id.
        callServiceToGetOrderDetails(orderDetailsModel)
    }

    private fun initRecyclerView() {
        uiRvOrderItems.setHasFixedSize(true)
        uiRvOrderItems.layoutManager = LinearLayoutManager(this)
        uiRvOrderItems.itemAnimator = DefaultItemAnimator()
        uiRvOrderItems.addItemDecoration(DividerItemDecorator(this.getDrawableById(R.drawable.divider_gery)))
    }

    private fun callServiceToGetOrderDetails(newOrderDetailsModel: OrderHistoryModel) {
        // The dialog can be cancelled, and the callback dismisses it first whatever the result.
        showProgressDialog(cancellable = true)
        RestAdapter.serviceApi.fetchOrderDetails(newOrderDetailsModel.id).call { item, err, result ->
            this.dismissProgress()
            when (result) {
                Result.Success -> {
                    // A successful response with a null item leaves orderModel unchanged and no
                    // adapter set.
                    item?.let {
                        orderModel = it
                        loadOrdersItems()
                    }
                }
                // Any other result is ignored.
                Result.Failure -> err.handle(this)
                else -> {
                }
            }
        }
    }

    // Builds a new adapter from orderModel through getOrderItemList each time a response arrives.
    private fun loadOrdersItems() {
        val itemList = getOrderItemList(orderModel)
        val itemAdapter = OrderItemAdapter(this@OrderHistoryDetailActivity, itemList)
        uiRvOrderItems.adapter = itemAdapter
        itemAdapter.notifyDataSetChanged()
    }
}
