/*
 * Keeps the rows of a paged list in one mutable list, whose last slot can be marked as a loading
 * footer. Subclasses supply only item-row creation and binding. getItemViewType labels each
 * position ITEM or FOOTER, and onCreateViewHolder and onBindViewHolder dispatch on that label.
 * Callers append pages with add or addAll, call addFooter while more data loads and removeFooter
 * before appending the next page; clear resets both the list and the footer flag.
 */
package com.raldano.tmmmtmerchant.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.inflate

abstract class PaginationAdapter<T> :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        private const val ITEM = 1
        private const val FOOTER = 2
    }

    protected var items = mutableListOf<T>()
    var onItemClickListener: ((Int, T) -> Unit)? = null
    var onReloadListener: (() -> Unit)? = null

    /**
     * True only while the last list element is the footer placeholder; getItemViewType and
     * removeFooter both rely on it.
     */
    private var isFooterAdded = false

    protected abstract fun createItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    protected abstract fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                ITEM -> createItemViewHolder(parent)
                FOOTER -> createFooterViewHolder(parent)
                else -> createItemViewHolder(parent)
            }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) = when (getItemViewType(position)) {
        ITEM -> bindItemViewHolder(viewHolder, position)
        FOOTER -> bindFooterViewHolder(viewHolder)
        else -> {}
    }

    override fun getItemCount(): Int = items.size

    //=======================================================
    //    Item
    //=======================================================

    private fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            FooterViewHolder(parent.inflate(R.layout.model_footer_loading))

    private fun bindFooterViewHolder(viewHolder: RecyclerView.ViewHolder) = Unit

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // The footer occupies the last slot as a placeholder copy of the first item, so an empty list
    // gets none
    fun addFooter() {
        if (items.isEmpty()) return
        isFooterAdded = true
        items.add(items[0])
        notifyItemInserted(items.size - 1)
    }

    private fun getItem(position: Int) = items[position]


    fun add(item: T) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Each element triggers its own insert notification.
     */
    fun addAll(items: List<T>) = items.forEach { add(it) }

    /**
     * The sort key may be null; notifyDataSetChanged runs even for lists of zero or one item,
     * where no sort is done.
     */
    fun <R : Comparable<R>> sort(selector: ((T) -> R?)) {
        if (items.size > 1) {
            items.sortBy(selector)
        }
        notifyDataSetChanged()
    }

    private fun remove(item: T) {
        val position = items.indexOf(item)
        if (position > -1) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        isFooterAdded = false
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Counts the footer slot too, since it sits in the list.
     */
    fun isEmpty(): Boolean = itemCount == 0

    //=======================================================
    //    Footer position
    //=======================================================

    private fun isLastPosition(position: Int) = position == items.size - 1

    /**
     * Acts only while the flag is set and clears the flag first, so a second call does nothing;
     * the last element is removed only if it is non-null.
     */
    fun removeFooter() {
        if (isFooterAdded) {
            isFooterAdded = false
            val position = items.size - 1
            if (getItem(position) != null) {
                items.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    fun updateFooter(footerType: FooterType) {
        when (footerType) {
            FooterType.LOAD_MORE -> displayLoadMoreFooter()
            FooterType.ERROR -> displayErrorFooter()
        }
    }

    /**
     * Three orders plus addFooter give size four, so position 3 is FOOTER and positions 0 to 2 are
     * ITEM; without the flag every position is ITEM.
     */
    override fun getItemViewType(position: Int): Int =
            if (isLastPosition(position) && isFooterAdded) FOOTER else ITEM

    //=======================================================
    //    Footer types
    //=======================================================

    enum class FooterType {
        LOAD_MORE,
        ERROR
    }

    private fun displayLoadMoreFooter() = Unit

    private fun displayErrorFooter() = Unit

}
