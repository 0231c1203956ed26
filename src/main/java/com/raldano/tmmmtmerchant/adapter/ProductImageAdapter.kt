/*
 * Shows a product's images, where each entry is either an add tile or an uploaded picture, and
 * reports taps to a ProductImageListener. Add tiles load a local drawable and report an add
 * request. Uploaded pictures load from the product storage base path plus their stored path, and
 * show a close icon that reports a delete request. Both callbacks receive the position captured
 * when the row was bound.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.listener.ProductImageListener
import com.raldano.tmmmtmerchant.model.ProductImageModel

class ProductImageAdapter(private val context: Context, private val productImageModels: ArrayList<ProductImageModel>,
                          private val listener: ProductImageListener)
    :RecyclerView.Adapter<ProductImageAdapter.MyViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.model_product_image,parent,false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val (path,isAdd) = productImageModels[position]

        // Only an explicit true counts as an add tile; false or null falls through to the
        // uploaded-picture branch.
        if(isAdd == true)
        {
            holder.ivClose.visibility = View.GONE

            Glide.with(context).load(R.drawable.add_photo_placeholder)
                    .apply(RequestOptions.centerCropTransform().dontAnimate()
                            .placeholder(R.drawable.placeholder_image))
                    .thumbnail(0.5f)
                    .into(holder.imageView)


            holder.imageView.setOnClickListener { listener.onAddProductImage(position) }
        }
        else {
            // Visibility and both click listeners are set in each branch because a recycled holder
            // keeps whatever its previous row set.
            holder.ivClose.visibility = View.VISIBLE
            // Raises the close icon above the image so it stays visible and tappable.
            holder.ivClose.bringToFront()


            Glide.with(context).load("https://storage.example/products/"+path)
                    .apply(RequestOptions.centerCropTransform().dontAnimate()
                            .placeholder(R.drawable.placeholder_image))
                    .thumbnail(0.5f)
                    .into(holder.imageView)


            holder.ivClose.setOnClickListener { listener.onImageDelete(position) }

            // uploaded images ignore taps
            holder.imageView.setOnClickListener {  }
        }
    }

    override fun getItemCount(): Int {
        return productImageModels.size
    }



    class MyViewHolder(v:View):RecyclerView.ViewHolder(v)
    {
        val imageView: ImageView = v.findViewById(R.id.ivPreviewImage)
        val ivClose: ImageView = v.findViewById(R.id.ivClose)
    }
}
