/*
 * Lists past orders page by page on top of PaginationAdapter, which decides whether a row is an
 * order or the loading footer and calls back here only for order rows. Each order row shows the
 * id, the formatted creation date and the total cost. A tap opens OrderHistoryDetailActivity,
 * passing the whole order as a serializable extra inside a bundle.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.OrderHistoryDetailActivity
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.util.formatUTC
import com.raldano.tmmmtmerchant.util.inflate
import com.raldano.tmmmtmerchant.warehouse.Constants

class OrderHistoryAdapter(
    val context: Context
) : PaginationAdapter<OrderHistoryModel>() {

    override fun createItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return OrderHistoryViewHolder(parent.inflate(R.layout.model_order_history))
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val orderHistoryModel = items[position]
        (viewHolder as OrderHistoryViewHolder).apply {
            tvOrderId.text = orderHistoryModel.id.toString()
            // A null creation date passes null text, so the date field shows empty.
            tvDate.text = orderHistoryModel.createdAt?.formatUTC(Constants.DATE_FORMAT_WITH_DAY)
            // A missing products object or total prints as "SR null", since the string template
            // writes null as text.
            tvAmount.text = "SR ${orderHistoryModel.products?.totalCost}"
            itemView.setOnClickListener { goToDetailActivity(orderHistoryModel) }
        }
    }

    private fun goToDetailActivity(newOrderDetailsModel: OrderHistoryModel) {
        val intent = Intent(context, OrderHistoryDetailActivity::class.java)
        val bundle = Bundle()
        // The detail screen must read the bundle under "orderDetails" and then the order under
        // "orders", so both keys have to stay in step with it.
        bundle.putSerializable("orders", newOrderDetailsModel)
        intent.putExtra("orderDetails", bundle)
        context.startActivity(intent)
    }

    class OrderHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderId = view.findViewById(R.id.uiTvHistoryOrderId) as AppCompatTextView
        val tvDate = view.findViewById(R.id.uiTvScheduledAt) as AppCompatTextView
        val tvAmount = view.findViewById(R.id.uiTvHistoryAmount) as AppCompatTextView
    }

}
