/*
 * Shows collections as swipeable rows with name, cost, payment status and delivery status. Tapping
 * a row's front surface opens CollectionDetailActivity with that collection. Dragging from the
 * right edge reveals a delete label, and tapping it passes the collection's id to the
 * DeletePrivateProduct callback. Each bound row is registered with the swipe library's item
 * manager, which finds the row's SwipeLayout through getSwipeLayoutResourceId.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.CollectionDetailActivity
import com.raldano.tmmmtmerchant.helper.DeletePrivateProduct
import com.raldano.tmmmtmerchant.model.CollectionsDetailModel
import com.raldano.tmmmtmerchant.util.inflate
import kotlinx.android.synthetic.main.adapter_private_swipe_layout.view.*

class CollectionAdapter(
        val context: Context,
        var items: List<CollectionsDetailModel>,
        var deletePrivateProducts: DeletePrivateProduct
) : RecyclerSwipeAdapter<CollectionAdapter.CollectionAdapterViewModel>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionAdapterViewModel =
            CollectionAdapterViewModel(parent.inflate(R.layout.adapter_private_swipe_layout))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CollectionAdapterViewModel, position: Int) {
        val collectionDetails = items[position]
        holder.tvCollectionsTitle.text = collectionDetails.name
        holder.tvCollectionPrice.text = collectionDetails.cost.toString()
        // PullOut moves the front surface aside as the bottom wrapper slides in from the right
        // edge.
        holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById<View>(R.id.private_bottom_wrapper))
        holder.swipeLayout.surfaceView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToDetailActivity(collectionDetails)
            }
        })
        // The inherited item manager records this row by position, so the swipe state stays with
        // the right item when views are recycled.
        mItemManger.bindView(holder.itemView, position)

        // Only an explicit true counts as paid; a null paymentStatus shows the unpaid text.
        holder.tvCollectionPStatus.text = if (collectionDetails.paymentStatus == true)
            context.resources.getString(R.string.str_paid_amount)
        else
            context.resources.getString(R.string.str_un_paid_amount)
        // As with payment, a null isDeliveryPaid falls to the unpaid-delivery text.
        holder.tvCollectionDCostStatus.text = if (collectionDetails.isDeliveryPaid == true)
            context.resources.getString(R.string.str_free_delivery)
        else
            context.resources.getString(R.string.str_un_paid_delivery)


        // The listener is set again on each bind, so a recycled row reports the id of the
        // collection it now shows.
        holder.tvPrivateProductDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                deletePrivateProducts.clickListener(collectionDetails.id)
            }
        })

    }

    // The model is nested: the extra "collectionDetails" holds a Bundle, and the Parcelable sits
    // in it under "collection". The receiving screen must unwrap both keys.
    private fun goToDetailActivity(collectionsDetailModel: CollectionsDetailModel) {
        val intent = Intent(context, CollectionDetailActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("collection", collectionsDetailModel)
        intent.putExtra("collectionDetails", bundle)
        context.startActivity(intent)
    }

    // This id must match the SwipeLayout in the row layout, the same view held as swipeLayout.
    override fun getSwipeLayoutResourceId(position: Int): Int = R.id.private_swipe

    // Looks up each row's views once, when the row is inflated.
    class CollectionAdapterViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val tvCollectionsTitle: AppCompatTextView = view.uiTvCollectionsTitle
        val uiTvNumberOfProducts: AppCompatTextView = view.uiTvNumberOfProducts
        val tvCollectionPrice: AppCompatTextView = view.uiTvCollectionPrice
        val tvCollectionPStatus: AppCompatTextView = view.uiTvCollectionPStatus
        val tvCollectionDCostStatus: AppCompatTextView = view.uiTvCollectionDCostStatus
        val swipeLayout: SwipeLayout = view.private_swipe
        val tvPrivateProductDelete: AppCompatTextView = view.uiTvPrivateSwipeDelete
    }
}
