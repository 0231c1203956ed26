package com.raldano.tmmmtmerchant.service

import android.content.Context
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.GlideModule
import java.io.InputStream

/** With the system property standin.server (absent on a device), pictures at https URLs are fetched from that host, keeping the path. */
class StandInGlideModule : GlideModule {
    /**
     * No builder options are changed.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The value is used as a plain text prefix, so it must carry its scheme and no trailing
        // slash, since the encoded path already starts with one.
        val host = System.getProperty("standin.server") ?: return
        // prepend puts this loader ahead of the default String loaders, so https strings reach it
        // first and any other string falls through to them.
        registry.prepend(String::class.java, InputStream::class.java, object : ModelLoaderFactory<String, InputStream> {
            override fun build(factory: MultiModelLoaderFactory): ModelLoader<String, InputStream> {
                val http = factory.build(GlideUrl::class.java, InputStream::class.java)
                return object : ModelLoader<String, InputStream> {
                    override fun handles(model: String) = model.startsWith("https://")
                    // Only the encoded path is kept, so any query string or fragment of the
                    // original URL is dropped.
                    override fun buildLoadData(model: String, width: Int, height: Int, options: Options) =
                        http.buildLoadData(GlideUrl(host + Uri.parse(model).encodedPath), width, height, options)
                }
            }

            override fun teardown() {}
        })
    }
}
