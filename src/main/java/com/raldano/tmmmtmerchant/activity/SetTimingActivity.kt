/*
 * Lets the merchant pick opening and closing times on two 24-hour pickers and returns them to the
 * calling activity. onCreate wires the save button and picker listeners, loads earlier times from
 * the "openTime" and "closeTime" extras, then seeds both current times from the pickers. Saving
 * returns a display label plus both "HH:mm" strings with RESULT_OK.
 */
package com.raldano.tmmmtmerchant.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar

import com.raldano.tmmmtmerchant.R

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_set_timing_new.*

class SetTimingActivity : BaseActivity() {

    private var uiTimings: String = ""
    // Set from the pickers once the previous times are loaded, then kept up to date by their
    // change listeners.
    private var currentOpenTime: String? = null
    private var currentCloseTime: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_timing_new)

        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setupActionBar(toolBar)
        setListener()
        uiTpOpenTime.setIs24HourView(true)
        uiTpCloseTime.setIs24HourView(true)

        uiTpOpenTime.setOnTimeChangedListener { view, hourOfDay, minute ->
            currentOpenTime = formatInt(hourOfDay) + ":" + formatInt(minute)

        }
        uiTpCloseTime.setOnTimeChangedListener { view, hourOfDay, minute ->
            currentCloseTime = formatInt(hourOfDay) + ":" + formatInt(minute)

        }

        // Must run before the seeding below, so the seeded values reflect the loaded times rather
        // than the pickers' defaults.
        loadPreviousTime()
        // Seeding covers the case where the user never touches a picker; for example an extra of
        // "9:5" sets hour 9, minute 5 and is stored as "09:05".
        currentOpenTime = formatInt(uiTpOpenTime.hour) + ":" + formatInt(uiTpOpenTime.minute)
        currentCloseTime = formatInt(uiTpCloseTime.hour) + ":" + formatInt(uiTpCloseTime.minute)
    }

    private fun loadPreviousTime() {
        val openTime = intent.getStringExtra("openTime")

        // Expects digits in "hour:minute" form; a null or empty extra leaves the picker at its
        // default time.
        if (openTime != null && openTime != "") {
            // "24:xx" cannot be shown on the picker, so it is shown as 23:59
            if(openTime.split(":")[0].toInt()==24){
                uiTpOpenTime.hour=23
                uiTpOpenTime.minute=59
            }else {
                uiTpOpenTime.hour = openTime.split(":")[0].toInt()
                uiTpOpenTime.minute = openTime.split(":")[1].toInt()
            }

        }
        val closeTime = intent.getStringExtra("closeTime")

        if (closeTime != null && closeTime != "") {
            // Applies the same 24-hour cap as the opening time.
            if(closeTime.split(":")[0].toInt()==24){
                uiTpCloseTime.hour=23
                uiTpCloseTime.minute=59
            }else {

                uiTpCloseTime.hour = closeTime.split(":")[0].toInt()
                uiTpCloseTime.minute = closeTime.split(":")[1].toInt()
            }
        }

    }

    private fun setListener() {

        buttonSave.setOnClickListener {
            passBundle()
        }
    }


    private fun passBundle() {
        // Builds, for example, "<str_from> 09:00 <str_until> 18:00" from the two current times.
        uiTimings =
            "${getString(R.string.str_from)} $currentOpenTime ${getString(R.string.str_until)} $currentCloseTime"
        val intent = Intent()
        intent.putExtra("uiTimings", uiTimings)
        intent.putExtra("currentOpenTime", currentOpenTime)
        intent.putExtra("currentCloseTime", currentCloseTime)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    // Pads to two digits: 7 gives "07" and 12 stays "12".
    private fun formatInt(value: Int): String {
        var formatter = DecimalFormat("00")
        return formatter.format(value)
    }

    // Hours 12 to 23 give "PM", and hours 0 to 11 give "AM".
    private fun getAMPM(hour: Int): String {
        var am_pm = ""
        if (hour > 11)
            am_pm = "PM"
        else
            am_pm = "AM"
        return am_pm
    }

    // Converts a 24-hour hour to 12-hour form: 0 gives 12, 13 gives 1, and 12 stays 12.
    private fun getHourAMPM(hour: Int): Int {
        var hr = 12
        if (hour > 11)
            hr = hour - 12
        else
            hr = hour
        if (hr == 0)
            return 12
        else
            return hr
    }

}
