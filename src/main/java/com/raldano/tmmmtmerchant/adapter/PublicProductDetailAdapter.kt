/*
 * Shows each stored picture path of a product as an image row, loading it from the product storage
 * base path with the upload_docs drawable as placeholder.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.inflate

/**
 * items is a public var; after it is replaced or changed, the RecyclerView redraws only once a
 * notify method is called.
 */
class PublicProductDetailAdapter(val context:Context, var items:ArrayList<String>) : RecyclerView.Adapter<PublicProductDetailAdapter.PublicProductDetailViewModel>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicProductDetailViewModel = PublicProductDetailViewModel(parent.inflate(R.layout.adapter_public_product_detail))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PublicProductDetailViewModel, position: Int) {
        val currentItem = items[position]

        if(items.size != 0)
            Glide.with(context).load("https://storage.example/products/"+ currentItem)
                    .apply(RequestOptions.centerCropTransform().dontAnimate()
                            .placeholder(R.drawable.upload_docs))
                    .thumbnail(0.5f)
                    .into(holder.ivCreateDetailProductImage)
    }

    class PublicProductDetailViewModel(view:View):RecyclerView.ViewHolder(view){
        /**
         * Each row holds a single image view, which Glide fills with a center-cropped image after
         * first showing a half-resolution thumbnail.
         */
        val ivCreateDetailProductImage: AppCompatImageView = view.findViewById(R.id.uiIvProductDetailImage)
    }
}
