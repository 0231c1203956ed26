/*
 * Shows store categories as cards with a localized name and an icon, and lets the user pick one.
 * The stored store profile is read once, at construction, and its category id marks the current
 * category and is also the starting selection. A tap stores the new id, redraws every row through
 * notifyDataSetChanged so the highlight moves, and passes the id to the CategoriesSelectedItem
 * listener.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.helper.CategoriesSelectedItem
import com.raldano.tmmmtmerchant.model.StoreCategoryModel
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.inflate

class CategoriesAdapter(
        var context: Context,
        var orderItemList: ArrayList<StoreCategoryModel> = ArrayList(),
        private val categorySelectedListener: CategoriesSelectedItem
) : RecyclerView.Adapter<CategoriesAdapter.ProductItemHolder>() {

    /**
     * Id of the most recently tapped category, compared as text against each row's id.
     */
    private var selectedItem: String
    /**
     * Category id from the stored profile; it is set only in init and never changed afterwards.
     */
    private var oldSelectedItem: String

    private var storeProfileDbModel: StoreProfileDbModel? = null

    init {
        storeProfileDbModel = getStoreProfileFromDB()
        // If the profile or its category is null, toString() gives the text "null", so both fields
        // start as that text.
        selectedItem = storeProfileDbModel?.restaurantCategory?._id.toString()
        oldSelectedItem = storeProfileDbModel?.restaurantCategory?._id.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductItemHolder {
        return ProductItemHolder(parent.inflate(R.layout.adapter_categories))
    }

    override fun onBindViewHolder(holder: ProductItemHolder, position: Int) {
        val storeCategories = orderItemList[position]


        // The stored category takes precedence: tapping it keeps it teal, any other tapped card
        // turns green, and the rest are white. Every branch sets a colour, so recycled cards lose
        // earlier highlights.
        if (storeCategories.id.equals(oldSelectedItem)) {
            holder.uiCrdCategory!!.setCardBackgroundColor(ContextCompat.getColor(context,R.color.teal_100))
        } else if (storeCategories.id.equals(selectedItem)) {
            holder.uiCrdCategory!!.setCardBackgroundColor(ContextCompat.getColor(context,R.color.merchant_green))
        } else {
            holder.uiCrdCategory.setCardBackgroundColor(Color.WHITE)
        }
        // Only ARABIC uses catAr; English and any other language show catEn.
        if (context.getCurrentLanguage() == Language.English) {
            holder.uiTvCategoriesName.text = storeCategories.catEn
        } else if (context.getCurrentLanguage() == Language.ARABIC) {
            holder.uiTvCategoriesName.text = storeCategories.catAr
        } else {
            holder.uiTvCategoriesName.text = storeCategories.catEn
        }


        holder.itemView.setOnClickListener { clickListener(position, storeCategories) }

        // The icon loads straight from iconUrl with a placeholder, and a half-size thumbnail is
        // requested first.
        Glide.with(context)
                .load(storeCategories.iconUrl)
                .apply(RequestOptions
                        .centerCropTransform()
                        .dontAnimate()
                        .placeholder(R.drawable.image_placeholder))
                .thumbnail(0.5f)
                .into(holder.uiIvCategoriesImage)

    }

    /**
     * A full rebind is needed because the previously green card must turn white again. A null id
     * is stored as "null" but is passed to the listener as an empty string.
     */
    private fun clickListener(position: Int, storeCategories: StoreCategoryModel) {
        this.selectedItem = storeCategories.id.toString()
        notifyDataSetChanged()
        categorySelectedListener.selectedCategories(storeCategories.id?:"")

    }

    override fun getItemCount(): Int {
        return orderItemList.size
    }

    /* product item holder*/
    inner class ProductItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val uiTvCategoriesName: TextView = view.findViewById(R.id.uiTvCategories)
        val uiIvCategoriesImage: ImageView = view.findViewById<AppCompatImageView>(R.id.ivCategoriesImage)
        val uiCrdCategory: CardView = view.findViewById(R.id.uiCrdCategory)

    }


}
