/*
 * Shows one row per product option passed in the launching intent, each with a checkbox, a title
 * and a list of values, and returns the user's picks to the caller. loadValues builds the rows:
 * single-choice options get a SingleOptionAdapter whose listener fills singleOptionMap, and
 * multi-choice ones get a MultiOptionAdapter whose listener fills multiOptionsMap.
 * optionsSelectionState tracks each row's checkbox. On submit, getOptionsList rebuilds options
 * from the two maps, keeps only rows whose checkbox is on, and sends them back with result code
 * 206 and the caller's position.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.SparseBooleanArray
import android.view.View
import android.widget.CheckBox

import com.raldano.tmmmtchef.adapter.MultiOptionAdapter
import com.raldano.tmmmtchef.adapter.SingleOptionAdapter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.bridge.OptionsConfiguration
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.model.ProductOptionModel
import com.raldano.tmmmtmerchant.model.ProductValuesModel
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.visible

import kotlinx.android.synthetic.main.activity_option_selection.*

class OptionsSelectionActivity : BaseActivity() {
    // Rows keyed by option _id, so the single-selection listener can find a row's RecyclerView
    // from the optionId it receives.
    private val optionViews = mutableMapOf<String?, View>()
    // Holds one chosen value per single-choice option id; the entry is removed when that value is
    // deselected.
    private val singleOptionMap = mutableMapOf<String, ProductValuesModel>()
    // Holds the latest list a multi adapter reported for each option id; each report replaces the
    // previous list rather than merging with it.
    private val multiOptionsMap = mutableMapOf<String, List<ProductValuesModel>>()
    private var options: ArrayList<ProductOptionModel> = arrayListOf()
    private var selectedOptions: ArrayList<ProductOptionModel> = arrayListOf()
    // Checkbox state per option id, seeded in loadValues and updated by each checkbox listener;
    // findOptionById reads it at submit time.
    var optionsSelectionState = mutableMapOf<String, Boolean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option_selection)
        val toolbar = findViewById<Toolbar>(R.id.uiToolbar)
        setupActionBar(toolbar, true)
        loadValues()
    }

    private fun loadValues() {
        // Both "options" and "selectedOptions" extras are expected to be present; the later null
        // checks on selectedOptions come after this assignment.
        options = intent.getParcelableArrayListExtra("options")
        selectedOptions = intent.getParcelableArrayListExtra("selectedOptions")
        options.forEach {
            val foodOptionView = layoutInflater.inflate(R.layout.merge_model_food_option, uiLlMealsContainer, false)
            optionViews[it._id] = foodOptionView


            // A row starts checked when selectedOptions has an entry with the same _id, while
            // value preselection below matches by option text instead.
            foodOptionView.findViewById<CheckBox>(R.id.uiOptionsCheckbox)
                .setChecked(selectedOptions.find { s -> s._id == it._id } != null)
            it._id?.let { id -> optionsSelectionState[id] = foodOptionView.findViewById<CheckBox>(R.id.uiOptionsCheckbox).isChecked }
            foodOptionView.findViewById<CheckBox>(R.id.uiOptionsCheckbox).setOnCheckedChangeListener { _, isChecked ->
                it._id?.let { id -> optionsSelectionState[id] = isChecked }
                // Toggling a row's checkbox also turns its value list on or off through its
                // adapter.
                enableControls(foodOptionView, isChecked)
            }
            if (it.isMandatory == true)
                foodOptionView.findViewById<AppCompatTextView>(R.id.uiTvRequired).visible()
            // English prefers option, then arOption, then "undefined"; any other language tries
            // arOption first, then option.
            foodOptionView.findViewById<AppCompatTextView>(R.id.uiTvOptionTitle).text =
                if (this.getPreferenceManager().language == Language.English) it.option ?: it.arOption
                    ?: "undefined" else it.arOption
                    ?: it.option ?: "undefined"

            // A null isMulti is treated as single-choice.
            val isMulti = it.isMulti ?: false
            if (isMulti) {
                setupMultiSelectionRecyclerView(foodOptionView, it)
            } else
                setupSingleSelectionRecyclerView(foodOptionView, it)
            uiLlMealsContainer.addView(foodOptionView)
            // Must run after the setup call above, because enableControls casts the adapter that
            // setup assigns.
            enableControls(foodOptionView, foodOptionView.findViewById<CheckBox>(R.id.uiOptionsCheckbox).isChecked)
        }
        uiBtnSubmitOptions.setOnClickListener {
            // The position extra is echoed back unchanged so the caller can tell which item the
            // options belong to; it defaults to 0.
            val position = intent.getIntExtra("position", 0)
            val resultIntent = Intent()
            resultIntent.putExtra("position", position)
            resultIntent.putParcelableArrayListExtra("selectedOptions", getOptionsList())
            setResult(206, resultIntent)
            finish()
        }
    }

    // The cast throws if the row's adapter is missing or is not an OptionsConfiguration.
    fun enableControls(foodOptionView: View, isChecked: Boolean) {
        val uiRvValues = foodOptionView.findViewById<RecyclerView>(R.id.uiRvValues)
        (uiRvValues.adapter as OptionsConfiguration).setEnabled(isChecked)
    }

    // Adds single-choice options first, then multi-choice ones. For example, with singles {A: v1},
    // multis {B: [v2, v3]}, A checked and B unchecked, the result is [A with values [v1]], because
    // findOptionById returns null for B.
    private fun getOptionsList(): ArrayList<ProductOptionModel> {
        val list = arrayListOf<ProductOptionModel>()
        if (!singleOptionMap.isEmpty()) {
            singleOptionMap.keys.forEach { id ->
                val model = findOptionById(id)
                if (model != null) {
                    list.add(model.copy(values = arrayListOf(singleOptionMap[id]!!)))
                }
            }
        }

        if (!multiOptionsMap.isEmpty()) {
            multiOptionsMap.keys.forEach { id ->
                val model = findOptionById(id)
                if (model != null) {
                    list.add(model.copy(values = multiOptionsMap[id] as ArrayList<ProductValuesModel>))
                }

            }
        }
        logD(list.toJson())
        return list
    }

    // Scans options in order and returns the first one whose _id matches.
    private fun findOptionById(id: String): ProductOptionModel? {
        options.forEach {
            if (it._id == id)
                // An option is returned only while its checkbox is on: the map holds each box's
                // opening state and every change after it, so options left unchecked are dropped.
                if (optionsSelectionState[it._id ?: ""] == true)
                    return it
        }
        return null
    }

    private fun setupSingleSelectionRecyclerView(foodOptionView: View, option: ProductOptionModel) {
        val uiRvValues = foodOptionView.findViewById<RecyclerView>(R.id.uiRvValues)
        uiRvValues.layoutManager = LinearLayoutManager(this)
        uiRvValues.itemAnimator = DefaultItemAnimator()
        uiRvValues.isNestedScrollingEnabled = false
        val singleOptionAdapter = SingleOptionAdapter(this, option._id!!, option.isMandatory ?: false)
        // Preselects the index of the value picked earlier, or index 0 when nothing matches, so
        // the first value starts out marked.
        singleOptionAdapter.selectedItem = getSelectedSingleOption(option)
        // The adapter is found again through optionViews by optionId; if it cannot be found, the
        // previous position is taken as 0.
        singleOptionAdapter.onOptionSelectionListener = { isSelected, optionId, position, value ->
            val expandedOptionWidgets = optionViews[optionId]
            val rvSingleOptionsSelection =
                expandedOptionWidgets?.findViewById<RecyclerView>(R.id.uiRvValues)
            val previousAdapter = rvSingleOptionsSelection?.adapter as SingleOptionAdapter?
            val previousSelectedPosition = previousAdapter?.selectedItem ?: 0
            if (isSelected) {
                singleOptionMap[optionId] = value
                // Uncheck the previously selected radio button of this option
                if (previousSelectedPosition != position) {
                    // findViewHolderForAdapterPosition gives null for a row that is not laid out,
                    // and then only the selectedItem update below records the change.
                    val previousViewHolder =
                        rvSingleOptionsSelection?.findViewHolderForAdapterPosition(
                            previousSelectedPosition
                        ) as SingleOptionAdapter.SingleOptionViewHolder?
                    previousViewHolder?.rbPackage?.isChecked = false
                }
                previousAdapter?.selectedItem = position

            } else {
                singleOptionMap.remove(optionId)
                // Uses -1 as selectedItem to mean that nothing is selected.
                previousAdapter?.selectedItem = -1
            }
        }
        singleOptionAdapter.addAll(option.values ?: arrayListOf())
        uiRvValues.adapter = singleOptionAdapter
    }

    private fun setupMultiSelectionRecyclerView(foodOptionView: View, option: ProductOptionModel) {
        val uiRvValues = foodOptionView.findViewById<RecyclerView>(R.id.uiRvValues)
        uiRvValues.layoutManager = LinearLayoutManager(this)
        uiRvValues.itemAnimator = DefaultItemAnimator()
        uiRvValues.isNestedScrollingEnabled = false
        val multiOptionAdapter = MultiOptionAdapter(this, option._id!!, option.isMandatory ?: false)
        // Marks the preselected indices in the adapter's array before any values are added.
        setSelectedMultiOptions(multiOptionAdapter.sparseBooleanArray, option)
        multiOptionAdapter.onOptionMultiSelectionListener = { optionId, list ->
            multiOptionsMap[optionId] = list
        }
        multiOptionAdapter.addAll(option.values ?: arrayListOf())
        uiRvValues.adapter = multiOptionAdapter
    }

    // Matches the earlier selection by option text, then marks every index whose value equals a
    // selected value. For example, values [Small, Medium, Large] with [Large] previously chosen
    // give put(2, true).
    private fun setSelectedMultiOptions(sparseBooleanArray: SparseBooleanArray, option: ProductOptionModel) {
        if (selectedOptions == null || selectedOptions.isEmpty())
            return
        val selectedOption = selectedOptions.find { it.option == option.option }
        val options = option.values ?: arrayListOf()
        val selectedValues = selectedOption?.values ?: arrayListOf()
        for (i in options.indices) {
            val model = selectedValues.find { it.value == options[i].value }
            if (model != null)
                sparseBooleanArray.put(i, true)
        }

    }

    // Compares only the first previously selected value. For example, values [Small, Medium] with
    // [Medium] chosen return 1.
    private fun getSelectedSingleOption(option: ProductOptionModel): Int {
        if (selectedOptions == null || selectedOptions.isEmpty())
            return 0
        val selectedOption = selectedOptions.find { it.option == option.option }
        val options = option.values ?: arrayListOf()
        val selectedValue = selectedOption?.values?.get(0)
        for (i in options.indices) {
            if (selectedValue?.value == options[i].value) {
                return i
            }
        }

        // Also reached when the earlier selection names a value this option no longer has.
        return 0
    }

    override fun onResume() {
        super.onResume()

    }
}
