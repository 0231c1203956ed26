/*
 * Backs a multi-choice product option shown as a list of checkboxes. Each row's checked state is
 * stored in sparseBooleanArray by adapter position, and the checked items are kept in
 * selectedOptions. Every check change updates both and sends optionId with the whole current
 * selection to onOptionMultiSelectionListener. setEnabled stores the flag and rebinds every row,
 * so checkboxes and texts are enabled or disabled together, and row taps toggle only while
 * enabled.
 */
package com.raldano.tmmmtchef.adapter

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.OptionsBaseAdapter
import com.raldano.tmmmtmerchant.bridge.OptionsConfiguration
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.model.ProductValuesModel
import com.raldano.tmmmtmerchant.util.disableV
import com.raldano.tmmmtmerchant.util.enableV
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.inflate

class MultiOptionAdapter(context: Context, private val optionId : String, private val isMandatory : Boolean) : OptionsBaseAdapter<ProductValuesModel, MultiOptionAdapter.MultiOptionViewHolder>(context),
    OptionsConfiguration {
    var onOptionMultiSelectionListener: ((optionId : String, options: List<ProductValuesModel>) -> Unit)? =
        null
    var optionEnabled = false
    /**
     * Keyed by adapter position; positions never stored read as false, so rows start unchecked.
     */
    var sparseBooleanArray = SparseBooleanArray()
    /**
     * A set, so checking an item that is already present leaves it unchanged; membership follows
     * the model's equals and hashCode.
     */
    private val selectedOptions: MutableSet<ProductValuesModel> = HashSet()

    override fun onCreateViewHolder(viewGroup: ViewGroup) = MultiOptionViewHolder(viewGroup.inflate(R.layout.model_checkbox_option))

    override fun bindItemViewHolder(holder: MultiOptionViewHolder, position: Int) {
        val item = items[position]
        if (optionEnabled) {
            enableV(holder.cbOption, holder.tvTitle, holder.tvAmount)
        } else {
            disableV(holder.cbOption, holder.tvTitle, holder.tvAmount)
        }
        // Setting isChecked here runs the check listener below whenever the state actually
        // changes.
        holder.cbOption.isChecked = sparseBooleanArray[position]

        // item.value is shown when the language is English, otherwise item.arValue.
        holder.tvTitle.text = if (language == Language.English) item.value else item.arValue
        // A null basePrice leaves the amount text null; otherwise the formatted price is followed
        // by " SR".
        holder.tvAmount.text = item.basePrice?.formatDecimal()?.plus(" SR")
    }

    override fun setEnabled(enable: Boolean) {
        this.optionEnabled = enable
        notifyDataSetChanged()
    }

    inner class MultiOptionViewHolder(view : View) : RecyclerView.ViewHolder(view){
        val cbOption: CheckBox = view.findViewById(R.id.uiCheckBox)
        val tvTitle: AppCompatTextView = view.findViewById(R.id.uiTvTitle)
        val tvAmount: AppCompatTextView = view.findViewById(R.id.uiTvAmount)

        init {
            cbOption.setOnCheckedChangeListener { _, isChecked ->
                // A mandatory option cannot lose its last selection; a bind that clears a row not
                // stored as checked is let through.
                if (isMandatory && selectedOptions.size == 1 && !isChecked && sparseBooleanArray[adapterPosition]) {
                    // Re-checking runs this listener again with true, which adds the item the set
                    // already holds and reports the unchanged selection.
                    cbOption.isChecked = true
                    return@setOnCheckedChangeListener
                }
                if (isChecked) {
                    selectedOptions.add(items[adapterPosition])
                } else {
                    selectedOptions.remove(items[adapterPosition])
                }
                // toMutableList hands the listener a new list, so later changes to selectedOptions
                // do not show up in it.
                onOptionMultiSelectionListener?.invoke(optionId, selectedOptions.toMutableList())
                sparseBooleanArray.put(adapterPosition, isChecked)
            }
            view.setOnClickListener {
                if (optionEnabled)
                    // toggle goes through the check listener above, so a tap obeys the same
                    // mandatory rule.
                    cbOption.toggle()
            }
        }
    }
}
