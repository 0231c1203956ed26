/*
 * Shows the merchant's rate card. On creation it sets up the toolbar and requests prices from the
 * service. On success it fills four text views with the minimum, base, moving and waiting values.
 * On failure it shows a generic error.
 */
package com.raldano.tmmmtmerchant.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.TextView

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.showSomethingWrong

class PriceCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price_card)

        val toolbar=findViewById<Toolbar>(R.id.uiTbPriceCard)
        setupActionBar(toolbar)
        callServiceToPriceCard()
    }

    private fun callServiceToPriceCard() {
        // The callback receives the parsed price, an error and a result state; the Processing
        // state changes nothing on screen.
        RestAdapter.serviceApi.priceCard("https://api.example/api/v3/rates/MERCHANT").call { price,error,result ->when(result){
            Result.Failure -> {this.showSomethingWrong()}
            Result.Processing->{}
            Result.Success->{
                // Each value is written as plain text through toString, so no currency or unit
                // formatting is applied here.
                findViewById<TextView>(R.id.uiTvMinimumCost).text=price?.minimum.toString()
                findViewById<TextView>(R.id.uiTvStartingCost).text=price?.base.toString()
                findViewById<TextView>(R.id.uiTvMovingPerKM).text=price?.moving.toString()
                findViewById<TextView>(R.id.uiTvWaitingPerMinutes).text=price?.waiting.toString()

            }
        } }
    }

}
