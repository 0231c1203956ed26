/*
 * Shows products as rows with name, description, cost, quantity and first picture, and passes row
 * taps and plus/minus taps to a CollectionItemListener as positions into items. The adapter never
 * changes quantities itself. The count shown comes from product.quantity at bind time, so it
 * changes only when items is updated and the row is bound again. The display language is read from
 * the context on each bind.
 */
package com.raldano.tmmmtmerchant.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.listener.CollectionItemListener
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.inflate

/**
 * Rows reflect items only as of their last bind, so assigning a new list or changing quantities
 * needs the usual RecyclerView notify call before the change appears.
 */
class CreateCollectionsAdapter(val context: Context, var items: List<PublicProductModel>, var collectionItemListener: CollectionItemListener) :
    RecyclerView.Adapter<CreateCollectionsAdapter.CreateCollectionsAdapterViewModel>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateCollectionsAdapterViewModel {
        return CreateCollectionsAdapterViewModel(parent.inflate(R.layout.adapter_create_collections))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CreateCollectionsAdapterViewModel, position: Int) {
        val product = items[position]
        // English and Arabic each set both the name and the description. Any other language sets
        // only the name, from the default field, and leaves the description view as it was.
        when {
            context.getCurrentLanguage() == Language.English -> languageEnglish(holder, product)
            context.getCurrentLanguage() == Language.ARABIC -> languageArabic(holder, product)
            else -> holder.tvProductName.text = product.name
        }
        holder.tvProductCost.text = product.cost.formatDecimal()
        // The position is captured when the row is bound, so a tap reports the index the row had
        // at that bind. Both buttons change the quantity by exactly 1.
        holder.ivMinusCount.setOnClickListener { actionCountMinus(position) }
        holder.ivPlusCount.setOnClickListener { actionCountPlus(product, position) }

        holder.uiTvItemCount.text = product.quantity.toString()
        // Only the first picture is loaded; a null or empty list clears the row's image back to the
        // placeholder.
        if (product.pictures != null && product.pictures!!.size != 0) {
            // Glide appends the first picture name to a fixed storage prefix. It center-crops the
            // image, shows the placeholder while loading and first shows a half-size thumbnail.
            Glide.with(context)
                .load("https://s3-eu-west-1.amazonaws.com/example-bucket/" + product.pictures!![0])
                .apply(RequestOptions.centerCropTransform()
                    .dontAnimate()
                    .placeholder(R.drawable.placeholder_image))
                .thumbnail(0.5f)
                .into(holder.ivProductImage)
        } else {
            // Clearing cancels any load started earlier for this recycled view, so a row without
            // pictures does not keep showing another product's image.
            Glide.with(context).clear(holder.ivProductImage)
        }

        // A tap anywhere on the row asks the listener to edit the product at that bound position.
        holder.itemView.setOnClickListener {
            collectionItemListener.onOptionEdit(position)
        }
    }

    private fun actionCountMinus(position: Int) {
        collectionItemListener.onDecreaseQuantity(position,1)
    }

    private fun actionCountPlus(product: PublicProductModel, position: Int) {
        collectionItemListener.onIncreaseQuantity(position,1)
    }

    @SuppressLint("NewApi")
    private fun textToInt(textView: TextView) = textView.text.toString().toInt()

    private fun languageArabic(holder: CreateCollectionsAdapterViewModel, product: PublicProductModel) {
        holder.tvProductName.text = product.arName
        holder.tvProductDescription.text = product.arProdDescription
    }

    private fun languageEnglish(holder: CreateCollectionsAdapterViewModel, product: PublicProductModel) {
        holder.tvProductName.text = product.name
        holder.tvProductDescription.text = product.prodDescription
    }

    /**
     * Looks up the seven child views once for each created holder, so binding reuses them instead
     * of searching the view tree every time.
     */
    class CreateCollectionsAdapterViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val tvProductName = view.findViewById<AppCompatTextView>(R.id.uiTvAddedCollectionProductName)
        val tvProductDescription = view.findViewById<AppCompatTextView>(R.id.uiTvAddedCollectionProductDescription)
        val tvProductCost = view.findViewById<AppCompatTextView>(R.id.uiTvAddedCollectionProductCost)
        val ivMinusCount = view.findViewById<AppCompatImageView>(R.id.uiIvMinusCount)
        val ivPlusCount = view.findViewById<AppCompatImageView>(R.id.uiIvPlusCount)
        val uiTvItemCount = view.findViewById<AppCompatTextView>(R.id.uiTvItemCount)
        val ivProductImage = view.findViewById<AppCompatImageView>(R.id.uiIvAddedCollectionProductImage)
    }
}
