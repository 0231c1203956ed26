/*
 * Shows an image grid whose first cell is always an "add photo" tile and whose other cells show
 * the image paths in items. Positions are offset by one: getItemCount adds the tile and showImage
 * subtracts it. For example, three items give four cells, and cell 2 shows items[1]. Both view
 * types use the same layout and holder, and the type only decides what Glide loads into the image
 * view.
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

class MultipleImageAdapter(val context: Context, var items: ArrayList<String>) :
    RecyclerView.Adapter<MultipleImageAdapter.MultipleImageViewModel>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultipleImageViewModel {
        return when (viewType) {
            ADD_NEW_IMAGE -> MultipleImageViewModel(parent.context.inflate(R.layout.adapter_multiple_image, parent))
            ADDED_IMAGE -> MultipleImageViewModel(parent.context.inflate(R.layout.adapter_multiple_image, parent))
            else -> MultipleImageViewModel(parent.context.inflate(R.layout.adapter_multiple_image, parent))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the add tile. If items is empty, the tile is the single cell.
        return if (position == 0) ADD_NEW_IMAGE else ADDED_IMAGE
    }

    override fun getItemCount(): Int {
        // An empty list still gives a count of 1, which is the add tile alone.
        return items.size + 1
    }

    override fun onBindViewHolder(holder: MultipleImageViewModel, position: Int) {
        when (getItemViewType(position)) {
            // The add tile loads a bundled drawable and uses that same drawable as its
            // placeholder.
            ADD_NEW_IMAGE -> Glide.with(context)
                .load(R.drawable.add_photo_placeholder)
                .apply(RequestOptions.centerCropTransform().dontAnimate().placeholder(R.drawable.add_photo_placeholder))
                .thumbnail(0.5f)
                .into(holder.ivCreateProductImage)

            ADDED_IMAGE -> {
                showImage(holder, position)
            }

            else -> return
        }
    }

    private fun showImage(holder: MultipleImageViewModel, position: Int) {
        // Position 0 is the "add image" cell, so items are shifted by one
        val imagePath = items[position - 1]
        // imagePath is passed to Glide as it stands, so it can be anything Glide accepts as a
        // string model, such as a URL or a file path.
        Glide.with(context)
            .load(imagePath)
            .apply(
                RequestOptions.centerCropTransform().dontAnimate()
                    .placeholder(R.drawable.placeholder_image)
            )
            .thumbnail(0.5f)
            .into(holder.ivCreateProductImage)
    }

    class MultipleImageViewModel(view: View) : RecyclerView.ViewHolder(view) {
        val ivCreateProductImage = view.findViewById<AppCompatImageView>(R.id.ivPublicPreviewImage)
    }

    companion object {
        /**
         * These constants only tell the two kinds of cell apart, so their values just need to
         * differ.
         */
        private const val ADD_NEW_IMAGE = 1
        private const val ADDED_IMAGE = 2
    }
}
