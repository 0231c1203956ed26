/*
 * Holds the views of one order row in a RecyclerView. Each view is looked up once by id when the
 * holder is built, so binding code can fill it without repeated searches. The row has an order id
 * and cost, four action icons and two badge labels.
 */
package com.raldano.tmmmtmerchant.holder

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View

import com.raldano.tmmmtmerchant.R

class GenericOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  val tvOrderId: AppCompatTextView = itemView.findViewById(R.id.uiTvOrderId)
  val tvOrderCost: AppCompatTextView = itemView.findViewById(R.id.uiTvOrderCost)
  val ivOrderDetail: AppCompatImageView = itemView.findViewById(R.id.uiIvOrderDetail)
  val ivOrderTracking: AppCompatImageView = itemView.findViewById(R.id.uiIvOrderDetailTracking)
  val ivUserChat: AppCompatImageView = itemView.findViewById(R.id.uiIvChatUser)
  val ivCaptainChat: AppCompatImageView = itemView.findViewById(R.id.uiIvChatCaptain)
  /**
   * Every id must exist in the inflated layout: a null lookup assigned to these non-null
   * properties throws while the holder is built.
   */
  val uiTvCaptainNewOrderBadgeCount : AppCompatTextView = itemView.findViewById(R.id.uiTvCaptainNewOrderBadgeCount)
  val uiTvUserNewOrderBadgeCount : AppCompatTextView = itemView.findViewById(R.id.uiTvUserNewOrderBadgeCount)
}
