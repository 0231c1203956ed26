/*
 * Renders the line items of one order, in English or Arabic depending on the current app language.
 * Binding fills the fixed text views of a recycled holder. Then showOfferCost decides whether a
 * struck-through original price appears, and addOptionsToView rebuilds the options container with
 * one generated TextView per option value. The list is a public var that callers may replace, and
 * nothing here calls a notify method after that.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.model.OrderItemModel
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.formatDouble
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.inflate
import com.raldano.tmmmtmerchant.util.setGravityStartByLanguage
import com.raldano.tmmmtmerchant.util.toPixel
import com.raldano.tmmmtmerchant.util.visible

class OrderItemAdapter(
    private val mContext: Context,
    var orderItemList: ArrayList<OrderItemModel> = ArrayList()
) : RecyclerView.Adapter<OrderItemAdapter.OrderItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
        return OrderItemHolder(parent.inflate(R.layout.model_order_item_list))
    }

    override fun onBindViewHolder(holder: OrderItemHolder, position: Int) {
        val orderItemModel = orderItemList[position]
        // A TextView only scrolls marquee text while selected, so this lets long names scroll if
        // the layout enables marquee.
        holder.uiTvItemName.isSelected = true

        // The name plus only the first type and the first package, each prefixed by " / " and left
        // out when null or empty. For example, enName "Burger" with types [Large] and no packages
        // gives "Burger / Large"; a null name prints as "null".
        val mealsAndPackages =
            if (mContext.getCurrentLanguage() == Language.English) "${orderItemModel.enName}" + (orderItemModel.meal?.types?.takeIf { types -> types.isNotEmpty() }
                ?.let { " / ${it[0].name}" }
                ?: "") + (orderItemModel.meal?.packages?.takeIf { types -> types.isNotEmpty() }
                ?.let { " / ${it[0].name}" } ?: "")
            else "${orderItemModel.arName}" + (orderItemModel.meal?.types?.takeIf { types -> types.isNotEmpty() }
                ?.let { " / ${it[0].arName}" }
                ?: "") + (orderItemModel.meal?.packages?.takeIf { types -> types.isNotEmpty() }
                ?.let { " / ${it[0].arName}" } ?: "")

        holder.uiTvItemName.text = mealsAndPackages
        // A null cost sets null text, so the field shows empty.
        holder.uiTvItemCost.text = orderItemModel.cost?.let { "${it.formatDecimal()} SR" }
        holder.uiTvItemQuantity.text = "x${orderItemModel.quantity}"

        // The note row shows only for a non-empty note; null and empty both hide it, so a recycled
        // holder never keeps an old note visible.
        orderItemModel.productNotes?.apply {
            if (isNotEmpty()) {
                holder.uiTvProductNote.visible()
                holder.uiTvProductNote.text = "${mContext.getString(R.string.str_note)} $this"
            } else holder.uiTvProductNote.gone()
        } ?: holder.uiTvProductNote.gone()

        showOfferCost(holder.uiTvOriginalCost, orderItemModel)

        // Recycled holders still carry the option views of the previous item
        holder.uiLlOptions.removeAllViews()
        if (orderItemModel.options.size > 0) {
            addOptionsToView(holder, orderItemModel)
        }
    }

    /**
     * The original price shows only when it exceeds the cost after formatDouble, with null on
     * either side counted as 0.0. Original 25.0 and cost 20.0 show the original struck through;
     * equal values hide it; a null cost with any positive original still shows it.
     */
    private fun showOfferCost(uiTvOriginalCost: AppCompatTextView, orderItemModel: OrderItemModel?) {
        if (orderItemModel != null) {
            val originalCost = orderItemModel.originalCost?.formatDouble() ?: 0.0
            val offerCost = orderItemModel.cost?.formatDouble() ?: 0.0
            if (originalCost > offerCost) {
                uiTvOriginalCost.visible()
                uiTvOriginalCost.text = "${(orderItemModel.originalCost ?: 0.0).formatDecimal()} SR"
                // Strike-through is added to the view's other paint flags.
                uiTvOriginalCost.paintFlags = uiTvOriginalCost.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else uiTvOriginalCost.gone()
        } else uiTvOriginalCost.gone()
    }

    /**
     * Every value in every option group becomes its own full-width row reading "option - value",
     * using the Arabic fields otherwise. Each row is padded by 5 converted to pixels and aligned
     * to the language's start side; groups with null values add nothing.
     */
    private fun addOptionsToView(holder: OrderItemHolder, orderItem: OrderItemModel) {
        orderItem.options.forEachIndexed { _, group ->

            group.values?.forEachIndexed { _, child ->
                val textView = TextView(mContext)
                textView.layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                val languageText = if (mContext.getCurrentLanguage() == Language.English)
                    "${group.option} - ${child.value}" else "${group.arOption} - ${child.arValue}"
                textView.text = languageText

                val textPadding = 5.toPixel()
                textView.setPadding(textPadding, textPadding, textPadding, textPadding)
                textView.setGravityStartByLanguage()
                holder.uiLlOptions.addView(textView)
            }
        }
    }

    override fun getItemCount(): Int {
        return orderItemList.size
    }


    inner class OrderItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val uiTvItemQuantity: TextView = view.findViewById(R.id.uiTvItemQuantity) as AppCompatTextView
        val uiTvItemCost: TextView = view.findViewById(R.id.uiTvItemCost) as AppCompatTextView
        val uiTvOriginalCost = view.findViewById(R.id.uiTvOriginalCost) as AppCompatTextView
        val uiTvItemName: TextView = view.findViewById(R.id.uiTvItemName) as AppCompatTextView
        val uiTvProductNote: TextView = view.findViewById(R.id.uiTvProductNote) as AppCompatTextView
        val uiLlOptions = view.findViewById(R.id.uiLlOptions) as LinearLayout
    }
}
