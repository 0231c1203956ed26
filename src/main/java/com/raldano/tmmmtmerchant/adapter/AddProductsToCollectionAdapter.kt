/*
 * Lists products as rows showing a localized name, the cost, the first picture and a pair of
 * check/uncheck icons. onBindViewHolder fills a recycled row from items[position] and
 * checkedPositions, then wires the icons to enableVisiblity and disableVisiblity. Those handlers
 * flip the icons on the holder directly, update checkedPositions and pass the row position to the
 * AddToCollectionListener. The listener therefore receives positions, not product objects.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.helper.AddToCollectionListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.inflate
import com.raldano.tmmmtmerchant.util.visible

/**
 * Each row has a check toggle. Selection goes to the listener by row position, and the adapter
 * keeps the checked positions so a rebound row shows its own product's state.
 */
class AddProductsToCollectionAdapter(val context: Context,
                                     var items: List<PublicProductModel>,
                                     var addToCollection: AddToCollectionListener)
    : RecyclerView.Adapter<AddProductsToCollectionAdapter.ProductsToCollectionsAdapterViewModel>() {
    /**
     * Indexes into items that are currently ticked; it is read on every bind and changed only by
     * the two click handlers. Because it is a set, ticking the same row twice leaves one entry.
     */
    private val checkedPositions = HashSet<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsToCollectionsAdapterViewModel {
        return ProductsToCollectionsAdapterViewModel(parent.inflate(R.layout.adapter_add_to_collection_new))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: ProductsToCollectionsAdapterViewModel, position: Int) {
        val model = items[position]

        // Only ARABIC switches to arName; English and every other language fall back to name.
        if (context.getCurrentLanguage() == Language.English) {
            viewHolder.tvProductName.text = model.name
        } else if (context.getCurrentLanguage() == Language.ARABIC) {
            viewHolder.tvProductName.text = model.arName
        } else {
            viewHolder.tvProductName.text = model.name
        }

        viewHolder.tvProductPrice.text = model.cost.toString()
        // Both icons are set on every bind because the holder may come from a row in the opposite
        // state. For example, a holder that last showed ticked row 3 and is now bound to unticked
        // row 9 must show the unchecked icon again.
        if (position in checkedPositions) {
            viewHolder.ivUnCheckedImage.gone()
            viewHolder.ivCheckedImage.visible()
        } else {
            viewHolder.ivUnCheckedImage.visible()
            viewHolder.ivCheckedImage.gone()
        }
        // The lambdas capture position as it was at bind time. A click does not rebind the row, so
        // the handlers change the views themselves.
        viewHolder.ivUnCheckedImage.setOnClickListener {
            enableVisiblity(viewHolder, position)
        }
        viewHolder.ivCheckedImage.setOnClickListener {
            disableVisiblity(viewHolder, position)
        }

        // pictures must not be null. Only the first entry is shown; an empty list clears the row's
        // image back to the placeholder.
        if (model.pictures!!.size != 0)
            // The first picture entry is appended to a fixed storage prefix to form the URL. The
            // placeholder shows while loading, and a half-size thumbnail is requested first.
            Glide.with(context)
                    .load("https://s3-eu-west-1.amazonaws.com/tmmmtfood/" + model.pictures!![0])
                    .apply(RequestOptions
                            .centerCropTransform()
                            .dontAnimate()
                            .placeholder(R.drawable.placeholder_image))
                    .thumbnail(0.5f)
                    .into(viewHolder.ivProductsImage)
        else
            Glide.with(context).clear(viewHolder.ivProductsImage)

    }

    private fun enableVisiblity(viewHolder: ProductsToCollectionsAdapterViewModel, position: Int) {
        viewHolder.ivUnCheckedImage.gone()
        viewHolder.ivCheckedImage.visible()
        // Recorded before the listener is called, so a later rebind of this row shows it ticked.
        checkedPositions.add(position)

        addToCollection.selectedProducts(position)
    }

    private fun disableVisiblity(viewHolder: ProductsToCollectionsAdapterViewModel, position: Int) {
        viewHolder.ivUnCheckedImage.visible()
        viewHolder.ivCheckedImage.gone()
        // Removing an absent position leaves the set unchanged, but the listener is still told.
        checkedPositions.remove(position)

        addToCollection.unSelectedProducts(position)
    }

    /**
     * Looks up the five row views once per holder so that binds do not repeat findViewById.
     */
    class ProductsToCollectionsAdapterViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val tvProductName: AppCompatTextView = view.findViewById(R.id.uiTvAddCollectionProductName)
        val tvProductPrice: AppCompatTextView = view.findViewById(R.id.uiTvAddCollectionProductPrice)
        val ivProductsImage: AppCompatImageView = view.findViewById(R.id.uiIvAddCollectionProductImage)
        val ivUnCheckedImage: AppCompatImageView = view.findViewById(R.id.uiIvUnChecked)
        val ivCheckedImage: AppCompatImageView = view.findViewById(R.id.uiIvChecked)
    }
}
