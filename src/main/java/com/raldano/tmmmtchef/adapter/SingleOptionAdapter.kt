/*
 * Backs a single-choice product option shown as a list of radio buttons. During binding, only the
 * row whose position equals selectedItem is checked. Checking a button reports true, optionId, the
 * position and the item to onOptionSelectionListener. An explicit false is reported only when a
 * non-mandatory row that is already selected is tapped. setEnabled stores the flag and rebinds
 * every row, and row taps have an effect only while enabled.
 */
package com.raldano.tmmmtchef.adapter

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.OptionsBaseAdapter
import com.raldano.tmmmtmerchant.bridge.OptionsConfiguration
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.model.ProductValuesModel
import com.raldano.tmmmtmerchant.util.disableV
import com.raldano.tmmmtmerchant.util.enableV
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.inflate

class SingleOptionAdapter(context: Context, private val optionId : String, private val isMandatory : Boolean) : OptionsBaseAdapter<ProductValuesModel, SingleOptionAdapter.SingleOptionViewHolder>(
    context),
    OptionsConfiguration {
    var onOptionSelectionListener : ((isChecked : Boolean, optionId : String, position : Int, item : ProductValuesModel) -> Unit)? = null
    var optionEnabled = false
    /**
     * Starts at 0, so the first row shows as checked until a caller changes it.
     */
    var selectedItem = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup) = SingleOptionViewHolder(viewGroup.inflate(R.layout.model_radio_option))

    override fun bindItemViewHolder(holder: SingleOptionViewHolder, position: Int) {
        val item = items[position]
        if (optionEnabled) {
            enableV(holder.rbPackage, holder.tvTitle, holder.tvAmount)
        } else {
            disableV(holder.rbPackage, holder.tvTitle, holder.tvAmount)
        }
        // With selectedItem 2, only row 2 is bound checked and all other rows are bound unchecked.
        holder.rbPackage.isChecked = (position == selectedItem)
        holder.tvTitle.text = if (language == Language.English) item.value else item.arValue
        // A null basePrice leaves the amount text null; otherwise the price reads "+ " plus the
        // formatted value plus " SR".
        holder.tvAmount.text = item.basePrice?.formatDecimal()?.let { "+ $it SR" }
    }

    override fun setEnabled(enable: Boolean) {
        this.optionEnabled = enable
        notifyDataSetChanged()
    }

    inner class SingleOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rbPackage: RadioButton = view.findViewById(R.id.uiRadioButton)
        val tvTitle: AppCompatTextView = view.findViewById(R.id.uiTvTitle)
        val tvAmount: AppCompatTextView = view.findViewById(R.id.uiTvAmount)

        init {
            // Only checks are forwarded; setting isChecked during binding also lands here whenever
            // the state changes.
            rbPackage.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    onOptionSelectionListener?.invoke(isChecked,optionId, adapterPosition, items[adapterPosition])
                }

            }
            view.setOnClickListener {
                if (optionEnabled) {
                    // Tapping the selected row clears it, unless the option is mandatory
                    if (selectedItem == adapterPosition) {
                        if (!isMandatory) {
                            rbPackage.isChecked = false
                            // The check listener ignores false, so the cleared selection is
                            // reported here.
                            onOptionSelectionListener?.invoke(false,optionId, adapterPosition, items[adapterPosition])
                        }
                    } else {
                        // Checking the button runs the check listener, which reports the new
                        // selection.
                        rbPackage.isChecked = true
                    }
                }

            }
        }
    }
}
