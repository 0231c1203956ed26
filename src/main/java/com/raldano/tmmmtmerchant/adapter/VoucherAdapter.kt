/*
 * Shows each ListOfNearByPos entry as a row with its name and address. The rows have no click
 * handling and no state of their own. The holder caches the two text views, and onBindViewHolder
 * fills them from the item at that position.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.model.ListOfNearByPos
import com.raldano.tmmmtmerchant.util.inflate
import kotlinx.android.synthetic.main.adapter_near_by_pos.view.*

class VoucherAdapter(val context: Context,
                     var items: List<ListOfNearByPos>): RecyclerView
.Adapter<VoucherAdapter.CreateVoucherViewModel>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateVoucherViewModel {
        return CreateVoucherViewModel(parent.inflate(R.layout.adapter_near_by_pos))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CreateVoucherViewModel, position: Int)
    {
        // The entry is read fresh on every bind, so a recycled holder always shows the current
        // position's values.
        var pos = items[position]
        holder.tvPosStoreName.text = pos.name
        holder.tvPosStoreAddress.text = pos.address
    }

    class CreateVoucherViewModel(view: View) : RecyclerView.ViewHolder(view)
    {
        val tvPosStoreName: AppCompatTextView    = view.uiTvPosStoreName
        val tvPosStoreAddress: AppCompatTextView    = view.uiTvPosStoreAddress
    }
}
