/*
 * Shows a merchant's orders in a RecyclerView, using per row either a new-order layout with accept
 * and decline buttons and a live countdown, or a generic layout with detail, tracking and two chat
 * actions. getItemViewType picks the layout, onCreateViewHolder inflates it and onBindViewHolder
 * routes to the matching bind method. New-order rows start a CountDownTimer kept on the holder and
 * cancelled on rebind or recycle; when it finishes the listener is asked to reload orders. Generic
 * rows show chat badge counts read from the local badge store, and each action opens an activity
 * with the order passed in the intent.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.ChatActivity
import com.raldano.tmmmtmerchant.activity.OrderHistoryDetailActivity
import com.raldano.tmmmtmerchant.activity.TrackingActivity
import com.raldano.tmmmtmerchant.db.BadgeModel
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.holder.GenericOrderViewHolder
import com.raldano.tmmmtmerchant.holder.NewOrderViewHolder
import com.raldano.tmmmtmerchant.listener.OrderListListener
import com.raldano.tmmmtmerchant.model.OrderHistoryModel
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.inflate
import com.raldano.tmmmtmerchant.util.logI
import com.raldano.tmmmtmerchant.util.utcToDate
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * items is read by index in every bind and in getItemViewType, so it must still hold a row at each
 * position the RecyclerView asks for; when orderListener is null, accept, decline and timer-finish
 * events are dropped.
 */
class NewOrderAdapter(
    val context: Context, var items: ArrayList<OrderHistoryModel>,
    val badgeModel: BadgeModel?,
    var orderListener: OrderListListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        private const val NEW_ORDER_VIEW_TYPE = 1
        private const val GENERIC_ORDER_VIEW_TYPE = 2
        private const val DUMMY_ORDER_VIEW_TYPE = 3
    }

    /**
     * Main-looper handler, created on first use, used only to push timer text onto the UI thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds the timer started most recently; each row also keeps its own reference on its holder.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Every type other than the new-order one gets the generic layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        NEW_ORDER_VIEW_TYPE -> createNewOrderItemViewHolder(parent)
        else -> createItemViewHolder(parent)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            NEW_ORDER_VIEW_TYPE -> {
                bindNewOrderViewHolder(viewHolder, position)
            }
            GENERIC_ORDER_VIEW_TYPE -> {
                bindItemViewHolder(viewHolder, position)
            }
        }

    }

    /**
     * Click listeners are reattached on each bind so a reused row acts on the order it now shows,
     * not the one it held before.
     */
    private fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]
        if (holder is GenericOrderViewHolder) {
            holder.ivOrderDetail.setOnClickListener { goToDetailActivity(model) }
            holder.ivOrderTracking.setOnClickListener { actionTrack(model) }
            holder.ivUserChat.setOnClickListener { actionCustomerChat(model) }
            holder.ivCaptainChat.setOnClickListener { actionCaptainChat(model) }
            holder.tvOrderCost.text = "SR ${model.products?.totalCost}"
            holder.tvOrderId.text = model.id
            updateNotificationBadge(badgeModel, holder, model)

        }
    }

    /**
     * The adapter's badge model only decides whether badges are shown at all; the counts come from
     * a fresh getBadgeFromDB read. Both badges are hidden first so a reused row does not keep
     * another order's numbers.
     */
    private fun updateNotificationBadge(
        model: BadgeModel?,
        viewHolder: GenericOrderViewHolder,
        orderModel: OrderHistoryModel
    ) {
        if ((model?.orderCounts?.size ?: 0) > 0) {
            viewHolder.uiTvCaptainNewOrderBadgeCount.gone()
            viewHolder.uiTvUserNewOrderBadgeCount.gone()
            val dbBadgeModel = getBadgeFromDB()
            // An entry counts for the customer when its sender id, turned to text, equals the
            // order's userPkid; e.g. fromid 42 matches userPkid "42".
            val orderBadgeModel = dbBadgeModel?.orderCounts?.firstOrNull { orderCountModel ->
                orderCountModel.orderId == orderModel.id && "${orderCountModel.fromid}" == orderModel.userPkid
            }
            orderBadgeModel?.let { badge ->
                val count = badge.chatCount
                // A null or zero chat count leaves the badge hidden.
                if ((count ?: 0) > 0) {
                    viewHolder.uiTvUserNewOrderBadgeCount.visible()
                    viewHolder.uiTvUserNewOrderBadgeCount.text = "${count ?: 0}"
                }
            }

            // The same lookup against driverPkid fills the captain badge.
            val tempNewOrderBadgeModel = dbBadgeModel?.orderCounts?.firstOrNull { orderCountModel ->
                orderCountModel.orderId == orderModel.id && "${orderCountModel.fromid}" == orderModel.driverPkid
            }
            tempNewOrderBadgeModel?.let { badge ->
                val count = badge.chatCount
                if ((count ?: 0) > 0) {
                    viewHolder.uiTvCaptainNewOrderBadgeCount.visible()
                    viewHolder.uiTvCaptainNewOrderBadgeCount.text = "${count ?: 0}"
                }
            }
        } else {
            viewHolder.uiTvCaptainNewOrderBadgeCount.gone()
            viewHolder.uiTvUserNewOrderBadgeCount.gone()
        }
    }

    private fun bindNewOrderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]
        if (holder is NewOrderViewHolder) {
            holder.tvNewOrderCost.text = "SR ${model.products?.totalCost}"
            holder.tvNewOrderOrderId.text = model.id
            holder.tvNewOrderDeliveryCost.text = "${model.deliveryCost}"
            holder.tvNewOrderName.text = model.userName

            updateTimerView(model, holder)
            listeners(position,holder, model)
        }
    }

    private fun updateTimerView(orderModel: OrderHistoryModel, viewHolder: NewOrderViewHolder) {
        // Any failure while parsing the time is printed and no timer is started for the row.
        try {

            // Only orders still in the new status get a countdown.
            if (orderModel.orderStatus == Constants.ORDER_STATUS_NEW) {

                // The deadline is the confirmation time plus ctimer seconds. Example: confirmed at
                // 10:00:00 with ctimer 120 gives 10:02:00; at 10:00:30 diff is 90000 ms, so the
                // countdown starts at 1 : 30.
                val time = (orderModel.confirmedAt?.utcToDate()?.time?:0L) + (1000 * (orderModel.timer?.ctimer?:0))
                val diff = time - System.currentTimeMillis()
                startTimer(diff, viewHolder)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal val HALF_MINUTES = 30 * 1000

    private fun startTimer(millisInFuture: Long, viewHolder: NewOrderViewHolder) {
        // The row's countdown for the order it showed before stops, so one timer runs per row.
        viewHolder.countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(millisInFuture, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Minutes and seconds are each taken modulo 60, so hours are dropped; 125000 ms
                // shows as 2 : 05.
                val hmsFormat = String.format(
                    Locale.ENGLISH, "%d : %02d ",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                )

                // Posting to the main looper makes the label change run on the UI thread.
                handler.post {
                    viewHolder.uiTvTimerUpdate?.text = hmsFormat
                }

                if ((millisUntilFinished / 1000).toInt() % (HALF_MINUTES) == 0) {
                    logI("fasd")


                }

            }

            override fun onFinish() {
                // When the deadline passes, the listener is asked to reload all orders.
                orderListener?.callAllOrderApiAfterFinishedTime()
            }
        }.start()
        // Stored on the holder so the next bind or a recycle can cancel it.
        viewHolder.countDownTimer = countDownTimer

    }

    /**
     * Stops the countdown so it no longer writes into a row that will show another order.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? NewOrderViewHolder)?.countDownTimer?.cancel()
    }

    override fun getItemCount(): Int = items.size
    override fun getItemViewType(position: Int): Int {
        // The new-order layout needs both status NEW and productStatus "ANY"; a NEW order with any
        // other productStatus gets the generic layout.
        return if (items[position].orderStatus == Constants.ORDER_STATUS_NEW && items[position].productStatus == "ANY") NEW_ORDER_VIEW_TYPE else GENERIC_ORDER_VIEW_TYPE
    }

    /// Load Data into view holders methods
    private fun createNewOrderItemViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder =
        NewOrderViewHolder(viewGroup.inflate(R.layout.adapter_new_order))

    private fun createItemViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder =
        GenericOrderViewHolder(viewGroup.inflate(R.layout.adapter_accepted_order))

    private fun listeners(position: Int, holder: NewOrderViewHolder, orderModel: OrderHistoryModel) {
        // A null order id is sent as an empty string; the position passed is the one captured at
        // bind time.
        holder.btnNewOrderAccept.setOnClickListener { orderListener?.onOrderAccept(position, orderModel.id ?: "") }
        holder.btnNewOrderCancel.setOnClickListener { orderListener?.onOrderDecline(position, orderModel.id ?: "") }
    }


    private fun actionTrack(orderModel: OrderHistoryModel) {
        val intent = Intent(context, TrackingActivity::class.java)
        val args = Bundle()
        // The model is nested in a Bundle under "orderDetailsTracking", not placed directly in the
        // intent extras.
        args.putSerializable("ordersTracking", orderModel)
        intent.putExtra("orderDetailsTracking", args)
        context.startActivity(intent)
    }

    /**
     * Customer chat passes the order id and the customer's pkid with the CHAT_USER marker; captain
     * chat below differs only in using driverPkid and CHAT_CAPTAIN.
     */
    private fun actionCustomerChat(orderModel: OrderHistoryModel) {
        val intent = Intent(context, ChatActivity::class.java)
            .putExtra(ChatActivity.KEY_ORDER_ID, orderModel.id)
            .putExtra(ChatActivity.KEY_USER_OR_CAPTAIN_PKID, orderModel.userPkid)
            .putExtra(ChatActivity.KEY_USER, Constants.CHAT_USER)
        context.startActivity(intent)
    }

    private fun actionCaptainChat(orderModel: OrderHistoryModel) {
        val intent = Intent(context, ChatActivity::class.java)
            .putExtra(ChatActivity.KEY_ORDER_ID, orderModel.id)
            .putExtra(ChatActivity.KEY_USER_OR_CAPTAIN_PKID, orderModel.driverPkid)
            .putExtra(ChatActivity.KEY_USER, Constants.CHAT_CAPTAIN)
        context.startActivity(intent)
    }

    /**
     * As with tracking, the order goes inside a nested Bundle, here under "orders" within the
     * "orderDetails" extra.
     */
    private fun goToDetailActivity(newOrderDetailsModel: OrderHistoryModel) {
        val intent = Intent(context, OrderHistoryDetailActivity::class.java)
        val args = Bundle()
        args.putSerializable("orders", newOrderDetailsModel)
        intent.putExtra("orderDetails", args)
        context.startActivity(intent)
    }


}
