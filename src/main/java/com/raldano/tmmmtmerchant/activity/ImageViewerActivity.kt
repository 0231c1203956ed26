/*
 * Shows one image in a zoomable TouchImageView. Callers build the launch intent with createIntent,
 * and onCreate reads the URL back from the same extra key and has Glide load it as a bitmap into
 * the view.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bumptech.glide.Glide
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.beautify.TouchImageView
import com.raldano.tmmmtmerchant.util.simpleTarget

class ImageViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // Null when the activity was started without the extra that createIntent adds.
        val imageUrl = intent.getStringExtra(KEY_IMAGE_URL)

        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .simpleTarget { resource, transition ->
                findViewById<TouchImageView>(R.id.uiIvImageViewer).setImageBitmap(resource)
            }
    }

    companion object {
        /**
         * Private, so createIntent is the only way for callers to supply the URL that onCreate
         * reads.
         */
        private const val KEY_IMAGE_URL = "key.image.url"

        fun createIntent(context: Context, imageUrl: String): Intent {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra(KEY_IMAGE_URL, imageUrl)

            return intent
        }

    }
}
