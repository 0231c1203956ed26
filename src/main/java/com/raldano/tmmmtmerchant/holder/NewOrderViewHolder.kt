/*
 * Caches the views of one new-order row: cost, order id, delivery cost, a name, accept and cancel
 * buttons and a timer label. The lookups run once at creation. The row also carries a mutable
 * CountDownTimer reference, which stays null until other code assigns one.
 */
package com.raldano.tmmmtmerchant.holder

import android.os.CountDownTimer
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View

import com.raldano.tmmmtmerchant.R

class NewOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  val tvNewOrderCost: AppCompatTextView = view.findViewById(R.id.uiTvNewOrderCost)
  val tvNewOrderOrderId: AppCompatTextView = view.findViewById(R.id.uiTvNewOrderOrderId)
  val tvNewOrderDeliveryCost: AppCompatTextView = view.findViewById(R.id.uiTvNewOrderDeliveryCost)
  val btnNewOrderAccept: AppCompatButton = view.findViewById(R.id.uiBtnNewOrderAccept)
  val btnNewOrderCancel: AppCompatButton = view.findViewById(R.id.uiBtnNewOrderCancel)
  val tvNewOrderName: AppCompatTextView = view.findViewById(R.id.uiTvName)
  val uiTvTimerUpdate : AppCompatTextView = view.findViewById(R.id.uiTvTimerUpdate)
  /** The countdown this row shows; it is cancelled when the row is bound again or recycled. */
  var countDownTimer: CountDownTimer? = null

}
