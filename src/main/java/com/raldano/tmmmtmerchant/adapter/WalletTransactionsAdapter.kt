/*
 * Lists wallet transactions, one row each, with a purpose label, the mode, the amount and the
 * updatedAt date. The label is not stored on the transaction: each bind finds the PurposeModel
 * whose _id equals the transaction's purposeId in purposeList. It then picks the English or Arabic
 * text from the language held by the preference manager.
 */
package com.raldano.tmmmtmerchant.adapter

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.PurposeModel
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.model.TranscationHistoryModel
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.inflate
import kotlinx.android.synthetic.main.model_wallet_transactions.view.*

class WalletTransactionsAdapter(var context: Context,
                                var items: List<TranscationHistoryModel>,
                                var purposeList: List<PurposeModel>
) : RecyclerView.Adapter<WalletTransactionsAdapter.WalletTransactionHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletTransactionHolder
    {
        return WalletTransactionHolder(parent.inflate(R.layout.model_wallet_transactions))
    }

    override fun getItemCount(): Int
    {
        return items!!.size
    }

    override fun onBindViewHolder(holder: WalletTransactionHolder, position: Int)
    {
        var model                   = items[position]
        // The lookup scans purposeList on every bind and takes the first match. With no match
        // modelPurpose is null and the purpose text is set to null, which a TextView shows as
        // empty.
        var modelPurpose: PurposeModel?    = purposeList.firstOrNull { model?.purposeId == it._id}

        // Only English selects purposeEn; every other language shows purposeAr.
        holder.tvPurpose.text       = if (context.getPreferenceManager().language == Language.English) modelPurpose?.purposeEn else modelPurpose?.purposeAr
        // A null mode shows as an empty string rather than the text "null".
        holder.tvMode.text          = model?.mode ?: ""
        // The amount goes through a string template, so it shows unformatted.
        holder.tvAmount.text         = "${model.amount}"
        // updatedAt is shown exactly as the model holds it, with no date parsing or formatting.
        holder.tvDate.text           = model.updatedAt
    }


    class WalletTransactionHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val tvPurpose: AppCompatTextView   =   view.uiTvTitle
        val tvMode: AppCompatTextView      =   view.uiTvSubtitle
        val tvDate: AppCompatTextView      =   view.uiTvDate
        val tvAmount: AppCompatTextView    =   view.uiTvAmount
    }
}
