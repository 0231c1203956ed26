/*
 * Binds each SeriesModel to a row with a checkbox showing the entry's name and a text view showing
 * its timing, picking nameEn or nameAr from the stored language preference. Taps on either view go
 * to the WorkTimeListener with the row's position; the adapter never changes the list, so the tick
 * comes only from isChanged.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.helper.WorkTimeListener
import com.raldano.tmmmtmerchant.model.SeriesModel
import com.raldano.tmmmtmerchant.util.getPreferenceManager

import java.util.ArrayList

import kotlinx.android.synthetic.main.adapter_work_time.view.*

class WorkTimeAdapter(val context: Context, private val seriesList: ArrayList<SeriesModel>, val clickListener: WorkTimeListener)
    : RecyclerView.Adapter<WorkTimeAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewName: CheckBox = itemView.uiTvDays
        val textViewTiming: TextView = itemView.textView92
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder = MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_work_time, parent, false)
    )

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Only a true isChanged checks the box; a null isChanged is treated like false here. A
        // reused row is unchecked otherwise.
        if (seriesList[position].isChanged != null && seriesList[position].isChanged == true) {
            holder.textViewName.isChecked = true
        } else {
            holder.textViewName.isChecked = false
        }

        // Any language other than Language.English shows nameAr.
        if (context.getPreferenceManager().language == Language.English) {
            holder.textViewName.text = seriesList[position].nameEn
        } else {
            holder.textViewName.text = seriesList[position].nameAr
        }

        holder.textViewTiming.text = seriesList[position].timing
        // Both lambdas capture the position of this bind, so the listener gets an index into
        // seriesList and looks the entry up itself.
        holder.textViewTiming.setOnClickListener {
            clickListener.timeClickListener(position)
        }
        // A tap toggles the box before dayClickListener runs; the next bind resets it from
        // isChanged.
        holder.textViewName.setOnClickListener {
            clickListener.dayClickListener(position)
        }
    }

    override fun getItemCount(): Int = seriesList.size

}
