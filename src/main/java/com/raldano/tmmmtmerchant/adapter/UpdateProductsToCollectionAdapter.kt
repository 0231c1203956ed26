/*
 * Shows products as rows with a name, a price, a first picture and a pair of check and uncheck
 * icons, and lets the user tick rows on or off for a collection. Each bind picks the checked state
 * from checkedPositions if the row was tapped, else from the id list in productIds. It shows
 * exactly one of the two icons. Tapping the visible icon swaps it at once, records the new state
 * in checkedPositions, and reports the row position to the AddToCollectionListener. The listener
 * gets only positions, so mapping a position back to a product is left to its caller.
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
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.inflate
import com.raldano.tmmmtmerchant.util.visible
import kotlinx.android.synthetic.main.adapter_update_product_to_collection.view.*

class UpdateProductsToCollectionAdapter(val context: Context,
                                        var items: List<PublicProductModel>,
                                        var addToCollection: AddToCollectionListener,
                                        var productIds: String)
    : RecyclerView.Adapter<UpdateProductsToCollectionAdapter.UpdateProductsToCollectionsAdapterViewModel>() {
    // The taps made here, by position; they outrank productIds when a row is bound again.
    private val checkedPositions = HashMap<Int, Boolean>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpdateProductsToCollectionsAdapterViewModel
    {
        // The holder looks up its five views once here, so each bind only sets values on views
        // already found.
        return UpdateProductsToCollectionsAdapterViewModel(parent.inflate(R.layout.adapter_update_product_to_collection))
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    // Ids in productIds must match whole: with productIds "12,40" a product with productId 4 stays
    // unchecked, because split yields the elements "12" and "40" and contains compares whole
    // strings.
    override fun onBindViewHolder(holder: UpdateProductsToCollectionsAdapterViewModel, position: Int)
    {
        // The checked state comes from a tap made on this row, else from productIds.
        val model = items[position]
        // Products whose id is one of the comma-separated ids in productIds start out checked
        if (checkedPositions[position] ?: productIds.split(",").contains("${model.productId}"))
        {
            holder.ivCheckedImage.visible()
            holder.ivUnCheckedImage.gone()
        }
        else
        {
            holder.ivCheckedImage.gone()
            holder.ivUnCheckedImage.visible()
        }

        // Arabic shows arName, while English and every other language fall back to name.
        if (context.getCurrentLanguage() == Language.English)
        {
            holder.tvProductName.text = model.name
        }
        else if (context.getCurrentLanguage() == Language.ARABIC)
        {
            holder.tvProductName.text = model.arName
        }
        else
        {
            holder.tvProductName.text = model.name
        }

        // The cost goes through a string template, so it shows with no currency or rounding.
        holder.tvProductPrice.text = "${model.cost}"

        // The listeners are set again on every bind, so a reused holder acts on the position it
        // now shows rather than on an earlier one.
        holder.ivUnCheckedImage.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                enableVisiblity(holder, position)
            }
        })
        holder.ivCheckedImage.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                disableVisiblity(holder, position)
            }
        })

        // Only the first picture is loaded, joined to a fixed storage prefix; a null or empty list
        // takes the else branch.
        if (model.pictures?.isNotEmpty() == true)
        {
            // The image is centre-cropped, shows a placeholder while loading, and loads a
            // half-size thumbnail first.
            Glide.with(context).load("https://s3-eu-west-1.amazonaws.com/tmmmtfood/" + model.pictures!![0])
                    .apply(RequestOptions.centerCropTransform()
                            .dontAnimate()
                            .placeholder(R.drawable.placeholder_image))
                    .thumbnail(0.5f)
                    .into(holder.ivProductsImage)
        }
        else
        {
            // Holders are recycled, so without this clear a product with no pictures would show
            // the image left by the row's previous product.
            Glide.with(context).clear(holder.ivProductsImage)
        }
    }

    class UpdateProductsToCollectionsAdapterViewModel(view: View) : RecyclerView.ViewHolder(view)
    {
        val tvProductName: AppCompatTextView                     = view.uiTvUpdateCollectionProductName
        val tvProductPrice: AppCompatTextView                    = view.uiTvUpdateCollectionProductPrice
        val ivProductsImage: AppCompatImageView                  = view.uiIvUpdateCollectionProductImage
        val ivUnCheckedImage: AppCompatImageView                 = view.uiIvUpdateUnChecked
        val ivCheckedImage: AppCompatImageView                   = view.uiIvUpdateChecked
    }

    // The row is changed in place with no notify call. Storing true keeps the tick when the row is
    // bound again after scrolling. Example: with productIds "3" and an unticked product 5 at row
    // 0, a tap stores checkedPositions[0] = true and then calls selectedProducts(0).
    private fun enableVisiblity(holder: UpdateProductsToCollectionsAdapterViewModel, position: Int)
    {
        holder.ivUnCheckedImage.gone()
        holder.ivCheckedImage.visible()
        checkedPositions[position] = true
        addToCollection.selectedProducts(position)
    }

    // Storing false outranks productIds, so a product listed there stays unticked on later binds
    // once it has been tapped off.
    private fun disableVisiblity(holder: UpdateProductsToCollectionsAdapterViewModel, position: Int)
    {
        holder.ivUnCheckedImage.visible()
        holder.ivCheckedImage.gone()
        checkedPositions[position] = false
        addToCollection.unSelectedProducts(position)
    }
}
