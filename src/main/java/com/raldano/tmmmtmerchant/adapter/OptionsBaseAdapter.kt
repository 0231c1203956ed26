/*
 * Base RecyclerView adapter that keeps an append-only item list and leaves holder creation and
 * binding to subclasses, giving them a settable click callback and the preferred language.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.util.getPreferenceManager

abstract class OptionsBaseAdapter<T, H : RecyclerView.ViewHolder>(protected val context: Context) :
    RecyclerView.Adapter<H>() {

    var onItemClickListener: ((Int, T) -> Unit)? = null

    /**
     * Read from preferences on first access and kept for the adapter's lifetime.
     */
    protected val language: Language by lazy {
        context.getPreferenceManager().language
    }


    private val itemList = mutableListOf<T>()

    /**
     * Read-only view of the backing list; changes go through add so each insert is notified.
     */
    val items: List<T>
        get() = itemList

    /**
     * The view type is ignored, so each subclass has one holder kind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H = onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: H, position: Int) {
        bindItemViewHolder(holder, position)
    }

    override fun getItemCount(): Int = items.size

    /// Action methods
    fun add(item: T) {
        itemList.add(item)
        notifyItemInserted(itemList.size -1)
    }

    fun addAll(items: List<T>){
        // Each item is inserted and notified separately; adding 3 items sends 3 insert
        // notifications at consecutive positions.
        items.forEach {
            add(it)
        }
    }

    /// Load Data into View holders methods
    abstract fun onCreateViewHolder(viewGroup: ViewGroup): H

    abstract fun bindItemViewHolder(holder: H, position: Int)


}
