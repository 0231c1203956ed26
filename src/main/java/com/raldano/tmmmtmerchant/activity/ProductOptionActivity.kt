/*
 * Lets the user build, or only view, a list of product options, each with English and Arabic
 * names, multi-choice and mandatory flags, and a nested list of bilingual values with prices,
 * drawn as inflated rows inside LinearLayouts. onCreate binds the option holder, wires the
 * buttons, then loadExistingOptions inflates one option row per entry of the "existingOptions"
 * intent extra, and addOptionView fills each row's values through loadExistingValues and
 * addValuesView. The isEditMode flag from the intent is read by every row builder: when false,
 * prefilled rows are disabled and the add, delete and Done controls are hidden. New rows can be
 * added only after checkIfEmptyOptions or checkIfEmptyValues finds no blank field, and Done reads
 * the whole view tree back into models through getJsonData and returns them as a JSON string.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.view.children

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.model.ProductOptionModel
import com.raldano.tmmmtmerchant.model.ProductValuesModel
import com.raldano.tmmmtmerchant.util.toEditable
import com.raldano.tmmmtmerchant.util.toJson

import kotlinx.android.synthetic.main.activity_product_option.*

class ProductOptionActivity : BaseActivity() {

    // Set by uiInitializer; it must be assigned before loadExistingOptions runs, because
    // addOptionView adds rows to it and reading an unset lateinit throws.
    lateinit var uiLlOptionsHolderView: LinearLayout
    // Read by addOptionView and addValuesView as each row is built, so it has to be set before any
    // row is inflated.
    var isEditMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_option)
        setupActionBar(toolbar)
        // The order matters: the holder is bound first, then the listeners are wired, then the
        // existing rows are inflated into the bound holder.
        uiInitializer()
        onClickListeners()
        loadExistingOptions()
    }

    private fun loadExistingOptions() {
        try {
            // Read before any row is built so that prefilled rows are created already disabled in
            // view-only mode.
            isEditMode = intent.getBooleanExtra("isEditMode", false)
            val optionsList =
                intent.getParcelableArrayListExtra<ProductOptionModel>("existingOptions")
            if (optionsList != null && optionsList.size > 0) {
                optionsList.forEach {
                    // Each row's title number is the current child count plus one, so the third
                    // option added while two rows exist is titled with 3.
                    addOptionView(getChildViewCount(uiLlOptionsHolderView), it)
                }
            }
            // The "no options" notice appears only in view-only mode with a null or empty list; in
            // edit mode it stays hidden even when there are no rows.
            if (!isEditMode && (optionsList == null || optionsList.size == 0)) {
                uiTvNoOptionsInfo.visibility = View.VISIBLE
            } else {
                uiTvNoOptionsInfo.visibility = View.GONE
            }
            // In view-only mode Done is hidden, so the screen cannot return a result through that
            // button.
            if (!isEditMode) {
                uiTvDone.visibility = View.GONE
                uiBtnAddNewOption.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    private fun loadExistingValues(
        option: ProductOptionModel?,
        valuesHolder: LinearLayout
    ) {
        try {
            // A null option, null values or an empty values list adds no value rows.
            if (option?.values != null && (option.values?.size ?: 0) > 0) {
                option.values!!.forEach { value ->
                    addValuesView(valuesHolder, getChildViewCount(valuesHolder), value)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun uiInitializer() {
        uiLlOptionsHolderView = uiLlOptionsHolder
    }

    private fun onClickListeners() {
        uiBtnAddNewOption.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // A new option is added only when every existing option has both names and
                // complete values; otherwise the check has already shown a toast.
                if (!checkIfEmptyOptions())
                    addOptionView(getChildViewCount(uiLlOptionsHolderView))
            }
        })
        uiTvDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                val data = getJsonData()
                // Result code 101 with the "options" extra, which is null when there are no option
                // rows.
                setResult(101, Intent().putExtra("options", data))
                finish()
            }
        })
    }

    // Rebuilds the models purely from what is on screen, walking each option row and then each
    // value row inside its uiLlValuesHolder, with all text trimmed.
    private fun getJsonData(): String? {
        val data = ArrayList<ProductOptionModel>()
        if (uiLlOptionsHolderView.childCount > 0) {
            uiLlOptionsHolderView.children.forEach { optionsView ->
                val optionsModel = ProductOptionModel()
                optionsModel.option =
                    optionsView.findViewById<EditText>(R.id.uiTvOptionNameEnglish).text.trim()
                        .toString()
                optionsModel.arOption =
                    optionsView.findViewById<EditText>(R.id.uiTvOptionNameArabic).text.trim()
                        .toString()
                optionsModel.isMulti = optionsView.findViewById<CheckBox>(R.id.uiChbMultipleChoice).isChecked
                optionsModel.isMandatory = optionsView.findViewById<CheckBox>(R.id.uiChbMandatory).isChecked
                val valuesHolder = optionsView.findViewById<LinearLayout>(R.id.uiLlValuesHolder)
                val values = ArrayList<ProductValuesModel>()
                if (valuesHolder.childCount > 0) {
                    valuesHolder.children.forEach {
                        val valuesModel = ProductValuesModel()
                        valuesModel.value =
                            it.findViewById<EditText>(R.id.uiTvValueNameEnglish).text.trim().toString()
                        valuesModel.arValue =
                            it.findViewById<EditText>(R.id.uiTvValueNameArabic).text.trim().toString()
                        // A blank price becomes 0.0, and text that does not parse also falls back
                        // to 0.0, for example "abc" gives 0.0 and " 12.5 " gives 12.5.
                        if (it.findViewById<EditText>(R.id.uiTvValuePrice).text.trim().toString() != "")
                            valuesModel.basePrice =
                                it.findViewById<EditText>(R.id.uiTvValuePrice).text.trim().toString()
                                    .toDoubleOrNull() ?: 0.toDouble()
                        else
                            valuesModel.basePrice = 0.toDouble()
                        values.add(valuesModel)
                    }
                }
                optionsModel.values = values
                data.add(optionsModel)
            }
        }
        // Returns null rather than an empty JSON array when the holder has no option rows.
        return if (data.size > 0) data.toJson() else null
    }

    // Gives the 1-based number for the next row: an empty holder gives 1.
    private fun getChildViewCount(view: LinearLayout): Int {
        return view.childCount + 1
    }

    private fun addOptionView(
        optionViewCount: Int,
        option: ProductOptionModel? = null
    ) {
        // Inflated without a parent and attached to the holder only at the end, so the title
        // number is computed before this row adds to the count.
        val view = LayoutInflater.from(this).inflate(R.layout.model_option_view, null, false)
        view.findViewById<AppCompatTextView>(R.id.uiTvOptionTitle).text =
            getString(R.string.str_option_1) + " " + optionViewCount
        val valuesHolder = view.findViewById<LinearLayout>(R.id.uiLlValuesHolder)
        val btnAddNewValue = view.findViewById<AppCompatTextView>(R.id.uiBtnAddNewValues)
        val btnDeleteValue = view.findViewById<ImageView>(R.id.uiIvOptionDelete)
        val btnExpendValue = view.findViewById<ImageView>(R.id.uiIvOptionsExpender)
        btnAddNewValue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // A new value row is added only if every existing value in this option has both
                // names and a price.
                if (!checkIfEmptyValues(valuesHolder))
                    addValuesView(valuesHolder, getChildViewCount(valuesHolder))
            }
        })
        btnDeleteValue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                deleteOptions(clickedView!!)
            }
        })
        btnExpendValue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                showAndHideOptionView(clickedView!!)
            }
        })
        // For a new blank option, the else branch clicks the add-value button; its holder is still
        // empty, so the check passes and one blank row titled 1 is added.
        if (option != null) {
            view.findViewById<EditText>(R.id.uiTvOptionNameEnglish)
                .setText(option.option?.toEditable())
            view.findViewById<EditText>(R.id.uiTvOptionNameArabic)
                .setText(option.arOption?.toEditable())
            // Null flags in the model leave the boxes unchecked.
            view.findViewById<CheckBox>(R.id.uiChbMultipleChoice).isChecked = option.isMulti ?: false
            view.findViewById<CheckBox>(R.id.uiChbMandatory).isChecked = option.isMandatory ?: false
            // View-only mode locks every field of a prefilled option and hides its add-value and
            // delete buttons; blank options are never locked.
            if (!isEditMode) {
                view.findViewById<EditText>(R.id.uiTvOptionNameEnglish).isEnabled = isEditMode
                view.findViewById<EditText>(R.id.uiTvOptionNameArabic).isEnabled = isEditMode
                view.findViewById<CheckBox>(R.id.uiChbMultipleChoice).isEnabled = isEditMode
                view.findViewById<CheckBox>(R.id.uiChbMandatory).isEnabled = isEditMode
                btnAddNewValue.visibility = View.GONE
                btnDeleteValue.visibility = View.GONE
            }
            loadExistingValues(option, valuesHolder)
        } else
            btnAddNewValue.performClick()
        // Added after its values are filled, so the row first shows up with its content in place.
        uiLlOptionsHolderView.addView(view)
    }

    private fun checkIfEmptyOptions(): Boolean {
        if (uiLlOptionsHolderView.childCount > 0) {
            // The return inside forEach is non-local because forEach is inline, so the first
            // incomplete option ends the whole method with true.
            uiLlOptionsHolderView.children.forEach { optionsView ->
                if (optionsView.findViewById<EditText>(R.id.uiTvOptionNameEnglish).text.trim().length != 0 &&
                    optionsView.findViewById<EditText>(R.id.uiTvOptionNameArabic).text.trim().length != 0 &&
                    !checkIfEmptyValues(optionsView)
                ) {

                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.str_add_mandatory_feilds),
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }
            }
        } else
            return false
        return false
    }

    // Expects a view that contains uiLlValuesHolder; the price must only be non-blank here, not
    // numeric, and parsing is left to getJsonData.
    private fun checkIfEmptyValues(view: View): Boolean {
        val valuesHolder = view.findViewById<LinearLayout>(R.id.uiLlValuesHolder)
        if (valuesHolder.childCount > 0) {
            valuesHolder.children.forEach { valueView ->
                if (valueView.findViewById<EditText>(R.id.uiTvValueNameEnglish).text.trim().length != 0 &&
                    valueView.findViewById<EditText>(R.id.uiTvValueNameArabic).text.trim().length != 0 &&
                    valueView.findViewById<EditText>(R.id.uiTvValuePrice).text.trim().length != 0
                ) {

                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.str_add_mandatory_feilds),
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }
            }
        } else
            return false
        return false
    }

    private fun showAndHideOptionView(expanderView: View) {
        // The body container is looked up from the expander's parent, so the icon and the body
        // have to share that parent in the option layout.
        val optionBodyView =
            (expanderView.parent as View).findViewById<LinearLayout>(R.id.uiLlOptionBodyContainer)
        if (optionBodyView.visibility == View.VISIBLE) {
            optionBodyView.visibility = View.GONE
            // Collapsing turns the icon from 0 to 180 degrees and expanding turns it from 180 to
            // 360, so each toggle continues from the angle where the last one stopped.
            rotate(0f, 180f, expanderView)
        } else {
            optionBodyView.visibility = View.VISIBLE
            rotate(180f, 360f, expanderView)
        }
    }

    // The delete icon sits three levels below the option's root view
    private fun deleteOptions(deleteIcon: View) {
        // The remaining option rows keep their title numbers; nothing renumbers them after a
        // removal.
        uiLlOptionsHolderView.removeView(deleteIcon.parent.parent.parent as View)
    }

    private fun addValuesView(
        valuesHolder: LinearLayout,
        childViewCount: Int,
        values: ProductValuesModel? = null
    ) {
        val view = LayoutInflater.from(this).inflate(R.layout.model_values_view, null, false)
        // The title number is fixed when the row is created, the same way as for option titles.
        view.findViewById<AppCompatTextView>(R.id.uiTvValueTitle).text =
            getString(R.string.str_value_1) + " " + childViewCount
        val uiBtnValueDelete = view.findViewById<ImageView>(R.id.uiIvValueDelete)
        val uiIvValueExpend = view.findViewById<ImageView>(R.id.uiIvValueExpender)
        val uiLlValuesBodyContainer =
            view.findViewById<LinearLayout>(R.id.uiLlValuesBodyContainer)

        uiBtnValueDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Each option must keep at least one value, so deleting the only row shows a toast
                // instead.
                if (valuesHolder.childCount > 1)
                    // Like deleteOptions, this removes the icon's great-grandparent as the value
                    // row.
                    valuesHolder.removeView(clickedView?.parent?.parent?.parent as View)
                else {
                    Toast.makeText(
                        this@ProductOptionActivity,
                        getString(R.string.str_add_one_values),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        uiIvValueExpend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // The listener captures this row's own container and icon, so no view lookup is
                // needed when it runs.
                showAndHideValuesView(uiLlValuesBodyContainer, uiIvValueExpend)
            }
        })
        if (values != null) {
            view.findViewById<EditText>(R.id.uiTvValueNameEnglish)
                .setText(values.value?.toEditable())
            view.findViewById<EditText>(R.id.uiTvValueNameArabic)
                .setText(values.arValue?.toEditable())
            // basePrice is shown through toString, so 12.0 appears as "12.0".
            view.findViewById<EditText>(R.id.uiTvValuePrice)
                .setText(values.basePrice.toString().toEditable())
            // The price-with-VAT field shows the model's price, but getJsonData never reads this
            // field back.
            view.findViewById<AppCompatTextView>(R.id.uiEtPriceWithVAT)
                .setText(values.price.toString().toEditable())
            // Only prefilled values are locked in view-only mode; their delete icon is hidden so
            // the minimum-one rule is never tested here.
            if (!isEditMode) {
                view.findViewById<EditText>(R.id.uiTvValueNameEnglish).isEnabled = isEditMode
                view.findViewById<EditText>(R.id.uiTvValueNameArabic).isEnabled = isEditMode
                view.findViewById<EditText>(R.id.uiTvValuePrice).isEnabled = isEditMode
                view.findViewById<AppCompatTextView>(R.id.uiEtPriceWithVAT).isEnabled = isEditMode
                uiBtnValueDelete.visibility = View.GONE
            }
        }
        valuesHolder.addView(view)
    }

    private fun showAndHideValuesView(
        valuesBodyContainer: LinearLayout,
        uiIvValueExpend: View
    ) {
        if (valuesBodyContainer.visibility == View.VISIBLE) {
            valuesBodyContainer.visibility = View.GONE
            rotate(0f, 180f, uiIvValueExpend)
        } else {
            valuesBodyContainer.visibility = View.VISIBLE
            rotate(180f, 360f, uiIvValueExpend)
        }
    }


    // Turns the view about its own center over 400 ms; fillAfter keeps the final angle after the
    // animation ends, which the expand and collapse toggles depend on.
    private fun rotate(from: Float, to: Float, imageView: View) {
        val rotate: RotateAnimation =
            RotateAnimation(
                from,
                to,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
        rotate.duration = 400
        rotate.fillAfter = true
        imageView.startAnimation(rotate)
    }
}
