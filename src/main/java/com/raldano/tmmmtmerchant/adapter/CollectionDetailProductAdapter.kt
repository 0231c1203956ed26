/*
 * Lists the products of one collection, showing each product's name, quantity, cost and first
 * picture. A row switches between a read-only quantity label and edit controls, depending on the
 * item's isEditMode flag. The minus, plus and row taps do not change data here; they report the
 * position to CollectionItemListener. Delete is the exception: it removes the item from the list
 * passed in, animates the removal, and then gives the listener the position and the shortened
 * list.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.listener.CollectionItemListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.inflate
import kotlinx.android.synthetic.main.adapter_collection_detail_product.view.*

class CollectionDetailProductAdapter(
        val context: Context,
        var items: MutableList<PublicProductModel>,
        var collectionItemListener: CollectionItemListener
) : RecyclerView.Adapter<CollectionDetailProductAdapter.CollectionDetailProductAdapterViewModel>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionDetailProductAdapterViewModel =
            CollectionDetailProductAdapterViewModel(parent.inflate(R.layout.adapter_collection_detail_product))


    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CollectionDetailProductAdapterViewModel, position: Int) {

        val collectionDetailProduct = items[position]
        holder.tvCollectionProductName.text = collectionDetailProduct.name
        // Quantity is written twice: the label is for read mode and the counter is for edit mode.
        holder.tvCollectionProductQuantity.text = "Qty: ${collectionDetailProduct.quantity}"
        holder.uiTvItemCount.text = collectionDetailProduct.quantity.toString()
        holder.uiTvCollectionProductsCost.text = "${collectionDetailProduct.cost.formatDecimal()} SR"

        // Delete is handled here through remove; the listener is told only after the item is gone.
        holder.uiDeleteProduct.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                remove(position)
            }
        })

        // Minus and plus each report a step of 1. Their text changes only when this row is bound
        // again.
        holder.uiCrdMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collectionItemListener.onDecreaseQuantity(position, 1)
            }
        })

        holder.uiCrdAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collectionItemListener.onIncreaseQuantity(position, 1)
            }
        })

        // A null isEditMode counts as read mode. Both branches set all three visibilities, because
        // a recycled holder may still hold the other mode's state.
        if (collectionDetailProduct.isEditMode == true) {
            holder.tvCollectionProductQuantity.visibility = View.GONE
            holder.uiDeleteProduct.visibility = View.VISIBLE
            holder.uiCardQtyOptions.visibility = View.VISIBLE
        } else {
            holder.tvCollectionProductQuantity.visibility = View.VISIBLE
            holder.uiDeleteProduct.visibility = View.GONE
            holder.uiCardQtyOptions.visibility = View.GONE
        }
        // An empty picture list throws on get(0); the catch clears the row's image back to the
        // placeholder.
        try {
            // Uses a center-crop with no animation, shows the placeholder while loading, and shows
            // a half-size thumbnail first.
            Glide.with(context)
                    .load("https://s3-eu-west-1.amazonaws.com/tmmmtfood/${collectionDetailProduct.pictures?.get(0)}")
                    .apply(RequestOptions.centerCropTransform()
                            .dontAnimate()
                            .placeholder(R.drawable.image_placeholder))
                    .thumbnail(0.5f).into(holder.ivCollectionProductImage)
        } catch (e: Exception) {
            Glide.with(context).clear(holder.ivCollectionProductImage)
        }

        // Tapping anywhere else on the row reports the position to onOptionEdit.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collectionItemListener.onOptionEdit(position)
            }
        })

    }

    // The item is removed before notifyItemRemoved, so getItemCount already matches. For example,
    // with 3 items, remove(1) leaves 2, notifies removal at 1, and then calls onDeleteProduct(1,
    // list of 2).
    private fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
        collectionItemListener.onDeleteProduct(position, items)
    }

    // Caches the views of one inflated product row.
    class CollectionDetailProductAdapterViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val tvCollectionProductName: AppCompatTextView = view.uiTvCollectionProductsName
        val tvCollectionProductQuantity: AppCompatTextView = view.uiTvCollectionProductsQuantity
        val uiTvCollectionProductsCost: AppCompatTextView = view.uiTvCollectionProductsCost
        val uiTvItemCount: AppCompatTextView = view.uiTvItemCount
        val ivCollectionProductImage: AppCompatImageView = view.uiIvCollectionProductImage
        val uiDeleteProduct: AppCompatImageView = view.uiDeleteProduct
        val uiCardQtyOptions: CardView = view.uiCardQtyOptions
        val uiCrdMinus: CardView = view.uiCrdMinus
        val uiCrdAdd: CardView = view.uiCrdAdd
    }
}
