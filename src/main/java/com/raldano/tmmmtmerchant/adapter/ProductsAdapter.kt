/*
 * Binds a swipeable list of public products. Each row shows a name in the current language, a
 * price and the first picture, and opens a detail screen when tapped. Swiping from the right
 * reveals a delete action, which passes the product id and its sorted index to a
 * deleteProductListener. When the base cost is the string "0", the shown price is replaced by the
 * sum of the mandatory options' first values.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.PublicProductDetailActivity
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.helper.deleteProductListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.inflate

class ProductsAdapter(val context: Context, var items: List<PublicProductModel>, val clickListener: deleteProductListener) : RecyclerSwipeAdapter<ProductsAdapter.ProductsAdapterViewModel>() {
    /**
     * Holds the index of the most recently bound row only, because each bind overwrites it, so
     * click handlers must read the local copy made below.
     */
    private var sortedIndex: String? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsAdapterViewModel = ProductsAdapterViewModel(parent.inflate(R.layout.adapter_product_swipe_layout))

    override fun getItemCount(): Int = items.size

    override fun getSwipeLayoutResourceId(position: Int): Int = R.id.swipe

    override fun onBindViewHolder(holder: ProductsAdapterViewModel, position: Int) {
        val currentItem = items[position]

        // English shows name; every other language shows arName.
        if (context.getPreferenceManager().language == Language.English) {
            holder.tvPublicProductName.text = currentItem.name
        } else {
            holder.tvPublicProductName.text = currentItem.arName
        }
        holder.tvPublicProductPrice.text = currentItem.cost.toString()
        // The bottom_wrapper view is pulled out from the right edge, revealing the delete button
        // beneath the surface.
        holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,holder.swipeLayout.findViewById(R.id.bottom_wrapper))
        holder.swipeLayout.getSurfaceView()?.setOnClickListener {
            goToDetailActivity(currentItem)
        }

        // Lets the swipe adapter's item manager record this row's open or closed state by
        // position, so a recycled row shows the state saved for its position.
        mItemManger.bindView(holder.itemView, position)
        // A missing sorted index is sent to the listener as "-1".
        sortedIndex = currentItem.sortedIndex ?: "-1"
        // Copied per row so each delete lambda keeps this row's value rather than reading the
        // field, which later binds overwrite.
        val itemSortedIndex = sortedIndex


        holder.tvPublicProductDelete.setOnClickListener {
            clickListener.clicklistener(currentItem.id, itemSortedIndex)
        }
        // Only the first picture is loaded; a null or empty list clears the row's image back to the
        // placeholder.
        if (!currentItem.pictures.isNullOrEmpty())

            Glide
                    .with(context)
                    .load("https://storage.example/products/"+currentItem.pictures!![0])
                    .apply(RequestOptions.centerCropTransform().dontAnimate()
                            .placeholder(R.drawable.placeholder_image))
                    .thumbnail(0.5f)
                    .into(holder.ivPublicProductsImage)
        else
            Glide.with(context).clear(holder.ivPublicProductsImage)

        // Only the exact string "0" triggers this; "0.0" or an empty baseCost keeps the cost text
        // set above.
        if (currentItem.baseCost == "0") {
            calculateOptionsPriceIfBasePriceZero(currentItem, holder)
        }
    }

    /**
     * Sums the price of the first value of every mandatory option; null options, empty values or a
     * null price add 0.0. Example: mandatory options priced 5.0 and 2.5 plus an optional one at
     * 3.0 show "7.5".
     */
    private fun calculateOptionsPriceIfBasePriceZero(publicProductsDetailModel: PublicProductModel, holder: ProductsAdapterViewModel) {
        var totalOptionPrice: Double = 0.0
        if (publicProductsDetailModel.options != null) {

            for (options in publicProductsDetailModel.options!!) {
                if (options.isMandatory == true)
                    totalOptionPrice += options.values?.firstOrNull()?.price ?: 0.0
            }
        }
        holder.tvPublicProductPrice.text = totalOptionPrice.toString()

    }

    /**
     * The product travels as a Parcelable under "product" inside a Bundle stored under
     * "productDetails", so the detail screen must unwrap both keys.
     */
    private fun goToDetailActivity(publicProductDetailsModel: PublicProductModel) {
        val intent = Intent(context, PublicProductDetailActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("product", publicProductDetailsModel)

        intent.putExtra("productDetails", bundle)

        context.startActivity(intent)


    }


    class ProductsAdapterViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val tvPublicProductName: AppCompatTextView = view.findViewById(R.id.uiTvProductName)
        val tvPublicProductPrice: AppCompatTextView = view.findViewById(R.id.uiTvProductPrice)
        val ivPublicProductsImage: AppCompatImageView = view.findViewById(R.id.uiIvProductImage)
        val tvPublicProductDelete: AppCompatTextView = view.findViewById(R.id.uiTvSwipeDelete)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.swipe)
    }
}
