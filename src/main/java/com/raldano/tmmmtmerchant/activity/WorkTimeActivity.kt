/*
 * Lets a merchant set opening and closing times for each weekday and sends them to the server. The
 * times go either as a weekly-hours update for an existing store, or as the last step of creating
 * a store. onCreate fills series with seven day entries from the stored profile, and the
 * RecyclerView adapter shows them. The adapter calls back through WorkTimeListener to toggle a day
 * or to open SetTimingActivity, and that activity's result is written back into the same entry. On
 * a button tap, buildJson turns every changed entry into the weekDays JSON, and the button label
 * decides whether it goes to updateStoreWeekDays or, with the rest of the stored profile, to
 * createStore.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.WorkTimeAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.db.getMobileNumberFromDB
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateStoreProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.WorkTimeListener
import com.raldano.tmmmtmerchant.model.CreateStoreModel
import com.raldano.tmmmtmerchant.model.SeriesModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.addClearTaskFlag
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.createStoreMultipart
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.logI
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.toDate
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_work_time_new.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class WorkTimeActivity : BaseActivity(), WorkTimeListener {

    /**
     * Read once when the activity object is constructed, before onCreate. Both requests take the
     * store id and profile fields from this snapshot, so a profile saved to the database
     * afterwards is not seen here.
     */
    private val storeModel = getStoreProfileFromDB()
    /**
     * Supplies the contact country code and number for createStore; when this or either field is
     * null, an empty string is sent instead.
     */
    private val mobileNumberModel = getMobileNumberFromDB()
    /**
     * Set from the intent extra in getBundleValues and 0 when the extra is missing. Any value
     * other than Constants.STORE_WORK_TIME_IDENTITY makes the button read Next.
     */
    private var workTimeIdentityScreen: Int? = null
    /**
     * Date prefix ending in a literal T, filled by getCurrentDate and put in front of every open
     * and close time in buildJson.
     */
    private var formattedDate: String? = null
    private val filepath = ArrayList<SeriesModel>()
    private val workTimeAdapter = WorkTimeAdapter(this, filepath, this)
    /**
     * One entry per weekday, Sunday at index 0 through Saturday at 6. The index is both the
     * adapter position and the request code for SetTimingActivity, so the order must stay as
     * loadExistingValues builds it.
     */
    private val series = ArrayList<SeriesModel>()
    /**
     * Rebuilt from scratch by buildJson before each request, then sent as plain text.
     */
    private var weekDays = JSONObject()
    /**
     * Scratch object for one day's openAt and closeAt, replaced for each changed day inside
     * buildJson.
     */
    private var days = JSONObject()

    /**
     * The order matters here. getBundleValues must run before setUpUI, which reads the screen
     * identity, and loadExistingValues must fill series before days() hands it to the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_time_new)
        setupActionBar(uiTbStoreWorkTime)
        getBundleValues()
        setUpUI()
        setListener()
        getCurrentDate()
        loadExistingValues()
        days()
    }

    /**
     * Fills series with seven entries in Sunday-to-Saturday order. A day whose stored openAt is
     * present is marked changed, so it is sent again unless the user toggles it off, and gets a
     * display text built from its times; a missing closeAt falls back to 24:00. Days without
     * openAt, or all days when the profile has no weekDays, get the from/until placeholder with
     * 12:00 and 24:00.
     */
    private fun loadExistingValues() {
        // Reads the database again rather than using storeModel, so it sees the profile as stored
        // when the screen is created.
        val data = getStoreProfileFromDB()?.weekDays
        if (data != null) {
            //1
            if (data.sunday?.openAt != null) {
                // Built with the no-argument constructor so isChanged can be set to true. The
                // five-argument constructor used in the else branches does not take isChanged at
                // all.
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_sunday)
                m.nameAr = getString(R.string.str_ui_sunday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + getTiming(data.sunday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + "  " + getTiming(data.sunday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.sunday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.sunday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_sunday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_sunday)
                    )
                )
            }
            //2
            if (data.monday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_monday)
                m.nameAr = getString(R.string.str_ui_monday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " + getTiming(data.monday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " + getTiming(data.monday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.monday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.monday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_monday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_monday)
                    )
                )
            }
            //3
            if (data.tuesday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_tuesday)
                m.nameAr = getString(R.string.str_ui_tuesday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " + getTiming(data.tuesday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " + getTiming(data.tuesday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.tuesday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.tuesday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_tuesday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_tuesday)
                    )
                )
            }
            //4
            if (data.wednesday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_wednesday)
                m.nameAr = getString(R.string.str_ui_wednesday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " +getTiming(data.wednesday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " + getTiming(data.wednesday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.wednesday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.wednesday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_wednesday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_wednesday)
                    )
                )
            }
            //5
            if (data.thursday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_thursday)
                m.nameAr = getString(R.string.str_ui_thursday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " + getTiming(data.thursday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " +getTiming(data.thursday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.thursday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.thursday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_thursday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_thursday)
                    )
                )
            }
            //6
            if (data.friday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_friday)
                m.nameAr = getString(R.string.str_ui_friday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " + getTiming(data.friday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " + getTiming(data.friday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.friday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.friday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_friday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_friday)
                    )
                )
            }
            //7
            if (data.saturday?.openAt != null) {
                val m = SeriesModel()
                m.nameEn = getString(R.string.str_saturday)
                m.nameAr = getString(R.string.str_ui_saturday)
                m.isChanged = true
                m.timing =
                    getString(R.string.str_from) + " " + getTiming(data.saturday?.openAt ?: "12:00") + " " +
                            getString(R.string.str_until) + " " +  getTiming(data.saturday?.closeAt ?: "24:00")
                m.openTime = getTiming(data.saturday?.openAt ?: "12:00")
                m.closeTime = getTiming(data.saturday?.closeAt ?: "24:00")
                this.series.add(m)
            } else {
                this.series.add(
                    SeriesModel(
                        getString(R.string.str_saturday),
                        getString(R.string.str_from_until),
                        "12:00",
                        "24:00",
                        getString(R.string.str_ui_saturday)
                    )
                )
            }
        } else {
            // No stored schedule: every day gets the default entry, and this code marks none of
            // them changed.
            this.series.add(
                SeriesModel(
                    getString(R.string.str_sunday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_sunday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_monday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_monday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_tuesday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_tuesday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_wednesday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_wednesday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_thursday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_thursday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_friday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_friday)
                )
            )
            this.series.add(
                SeriesModel(
                    getString(R.string.str_saturday),
                    getString(R.string.str_from_until),
                    "12:00",
                    "24:00",
                    getString(R.string.str_ui_saturday)
                )
            )
        }

    }

    /**
     * Normalises a stored time to HH:mm by parsing it with the project's toDate extension and
     * formatting the resulting millisecond value. This output is what SetTimingActivity receives
     * and what buildJson appends seconds to.
     */
    private fun getTiming(time: String): String {
        val apiDate: Date = time.toDate()
        println("Current time => " + apiDate.time)
        // Formats in the device's default locale and time zone, so the hour shown depends on how
        // toDate interpreted the input.
        val df = SimpleDateFormat("HH:mm")
        return df.format(apiDate.time)
    }

    private fun getBundleValues() {
        intent?.let { data ->
            workTimeIdentityScreen = data.getIntExtra("workTimeIdentityScreen", 0)
        }
    }

    /**
     * Turns the working-hours switch on and picks the button label. actionProceed later branches
     * on this exact label text.
     */
    private fun setUpUI() {
        uiSwBtnWorkingHours.isChecked = true
        if (workTimeIdentityScreen == Constants.STORE_WORK_TIME_IDENTITY) {
            uiTvSaveOrNextWorkTime.text = getString(R.string.str_save)
        } else {
            uiTvSaveOrNextWorkTime.text = getString(R.string.str_next)
        }
    }

    private fun setListener() {
        uiTvSaveOrNextWorkTime.setOnClickListener {
            actionProceed()
        }
    }

    /**
     * Compares the label with the strings for the current locale. A label matching neither string
     * does nothing.
     */
    private fun actionProceed() {
        when (uiTvSaveOrNextWorkTime.text) {
            getString(R.string.str_next) -> {
                //next
                getRegisterData()
            }
            getString(R.string.str_save) -> {
                //save
                callServiceToUpdateWorkTime()
            }
        }
    }

    /**
     * Sends only the weekly hours. buildJson first refreshes weekDays, which then goes as a
     * plain-text body along with the stored store id.
     */
    private fun callServiceToUpdateWorkTime() {
        buildJson()
        val weekDay = RequestBody.create(MediaType.parse("text/plain"), weekDays.toString())
        showProgressDialog()
        RestAdapter.noAuthService.updateStoreWeekDays(
                restaurantCode = storeModel?.id,
                weekDays = weekDay
            ).call { _, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    finish()
                }
                Result.Failure -> {
                    logD(error.toString())
                    showSomethingWrong()
                }
            }
        }
    }

    /**
     * Called once at creation, so every time sent carries the date on which the screen was opened,
     * not the date of the tap.
     */
    private fun getCurrentDate() {
        val apiDate: Date = Calendar.getInstance().time
        println("Current time => " + apiDate)
        // The quoted T is a literal, so the result is the date followed by T, ready to take a time
        // such as 09:30 directly after it.
        formattedDate = SimpleDateFormat("yyyy-MM-dd'T'").format(apiDate.time)
        logI(formattedDate)
    }

    /**
     * Passes the entry's current times so the picker starts from them. It uses the position as the
     * request code, which onActivityResult relies on to find the entry to update.
     */
    override fun timeClickListener(position: Int) {
        val intent = Intent(this, SetTimingActivity::class.java)
        intent.putExtra("openTime", series[position].openTime)
        intent.putExtra("closeTime", series[position].closeTime)
        startActivityForResult(intent, position)
    }


    /**
     * Walks series and adds only entries whose isChanged is true, each as openAt and closeAt under
     * the lowercased nameEn. Unchanged days are left out, and with none changed the result is an
     * empty object. weekDays is reset first so a day toggled off since the last tap is dropped.
     */
    private fun buildJson() {
        weekDays = JSONObject()
        for (d in series) {
            if (d.isChanged == true) {
                // For an openTime of 09:30 this gives the date prefix, then T09:30:00.000; a
                // closeTime of 24:00 gives the prefix then T24:00:00.000.
                val openAt = formattedDate + d.openTime + ":00.000"
                val closeAt = formattedDate + d.closeTime + ":00.000"
                days = JSONObject()
                days.put("openAt", openAt)
                days.put("closeAt", closeAt)
                // toLowerCase uses the default locale, and nameEn comes from string resources, so
                // the JSON keys are whatever those resources hold, lowercased.
                weekDays.put(d.nameEn?.toLowerCase(), days)
            }
        }
        logD(weekDays.toString())
    }

    /**
     * Toggles whether the day is sent. A null isChanged counts as false, so the first tap on such
     * a day sets it to true; the whole list is then redrawn.
     */
    override fun dayClickListener(position: Int) {
        series[position].isChanged = !(series[position].isChanged == true)
        uiRvStoreTiming.adapter?.notifyDataSetChanged()
    }

    /**
     * Binds series to the list through an adapter created here, with a divider between rows.
     * series must already be filled, and later edits to its entries show up after
     * notifyDataSetChanged.
     */
    private fun days() {
        val workTimeAdapter = WorkTimeAdapter(this, series, this)
        uiRvStoreTiming.setHasFixedSize(true)
        uiRvStoreTiming.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        uiRvStoreTiming.itemAnimator = DefaultItemAnimator()
        uiRvStoreTiming.addItemDecoration(
            DividerItemDecorator(
                ContextCompat.getDrawable(this, R.drawable.divider_gery),
                10
            )
        )
        uiRvStoreTiming.adapter = workTimeAdapter
        workTimeAdapter.notifyDataSetChanged()
    }

    /**
     * When Data is return and send to adapter
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Applies the result whenever data is non-null, without checking resultCode. requestCode
        // is the position given by timeClickListener, which is the only place this activity starts
        // one, so it indexes the tapped day.
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // These extra keys must match the ones SetTimingActivity puts into its result intent.
            val result = data.getStringExtra("uiTimings")
            val openTime = data.getStringExtra("currentOpenTime")
            val closeTime = data.getStringExtra("currentCloseTime")
            series[requestCode].timing = result
            series[requestCode].openTime = openTime
            series[requestCode].closeTime = closeTime
            // Marking the day changed puts it into the next buildJson, even if it was toggled off
            // before the time was picked.
            series[requestCode].isChanged = true
            uiRvStoreTiming.adapter?.notifyDataSetChanged()
            logI(result)
        }
    }

    /**
     * Gathers the full store profile for creation. buildJson runs first so rbWeekDays holds the
     * current hours, and the store id is saved to preferences before the request is made. Any
     * missing profile value is sent as an empty string.
     */
    private fun getRegisterData() {
        buildJson()
        getPreferenceManager().saveStoreCode(storeModel?.id ?: "")
        val rbStoreId = RequestBody.create(MediaType.parse("text/plain"), storeModel?.id ?: "")
        val rbAddress = RequestBody.create(MediaType.parse("text/plain"), storeModel?.address ?: "")
        val rbStoreNameArabic = RequestBody.create(MediaType.parse("text/plain"), storeModel?.storeNameArabic ?: "")
        val rbCountryCode =  RequestBody.create(MediaType.parse("text/plain"), mobileNumberModel?.countryCode ?: "")
        val rbMobileNumber = RequestBody.create(MediaType.parse("text/plain"), mobileNumberModel?.mobileNumber ?: "")
        val rbDeliveryCost = RequestBody.create(MediaType.parse("text/plain"), storeModel?.deliveryCost ?: "")
        val rbStoreNameEnglish =  RequestBody.create(MediaType.parse("text/plain"), storeModel?.storeNameEnglish ?: "")
        val rbOwnerId = RequestBody.create(MediaType.parse("text/plain"), merchantPkid())
        // Fixed values: the store type is always Store, and the skip flag is always 1.
        val rbStoreType = RequestBody.create(MediaType.parse("text/plain"), "Store")
        val rbStoreCategory = RequestBody.create(MediaType.parse("text/plain"), storeModel?.restaurantCategory?._id ?: "")
        val rbUpdateStoreBySkip = RequestBody.create(MediaType.parse("text/plain"), "1")
        val rbWeekDays = RequestBody.create(MediaType.parse("text/plain"), weekDays.toString())
        // vat and the location coordinates are serialised with the toJson extension; a null value
        // is passed to toJson as it is.
        val rbVat = RequestBody.create(MediaType.parse("text/plain"), storeModel?.vat.toJson())
        // createStoreMultipart receives the stored file path and the form field name. Its result
        // may be null, which the logo and picture parameters accept.
        val rbStoreLogo = createStoreMultipart(storeModel?.storeLogo ?: "","logo")
        val rbStoreWallpaper = createStoreMultipart(storeModel?.storeWallpaper ?: "","picture")
        val rbStoreLoc =  RequestBody.create(MediaType.parse("text/plain"), (storeModel?.storeLoc?.coordinates) .toJson())
        // Arguments are positional and must follow the parameter order. The logo part goes to
        // logo, the wallpaper part to picture, and the skip flag to activated.
        callServiceToCreateNewUser(
            rbStoreId, rbAddress, rbStoreNameArabic, rbCountryCode, rbMobileNumber, rbDeliveryCost,
            rbStoreNameEnglish, rbOwnerId, rbStoreType, rbStoreCategory, rbWeekDays, rbStoreLogo,
            rbStoreWallpaper, rbStoreLoc, rbUpdateStoreBySkip, rbVat
        )
    }

    /**
     * Sends the createStore request with one named argument per part, showing a progress dialog
     * that is dismissed whatever the outcome. On failure it logs the error and shows a generic
     * message.
     */
    private fun callServiceToCreateNewUser(
        storeId: RequestBody,
        address: RequestBody,
        arName: RequestBody,
        countryCode: RequestBody,
        number: RequestBody,
        fixedDeliveryCost: RequestBody,
        name: RequestBody,
        ownerId: RequestBody,
        type: RequestBody,
        restaurantCategory: RequestBody,
        weekDays: RequestBody,
        logo: MultipartBody.Part?,
        picture: MultipartBody.Part?,
        storeLocation: RequestBody,
        activated: RequestBody,
        vat: RequestBody
    ) {
        showProgressDialog()
        RestAdapter.noAuthService.createStore(
                restaurantCode = storeId,
                address = address,
                arName = arName,
                contactCountryCode = countryCode,
                contactNumber = number,
                fixedDeliveryCost = fixedDeliveryCost,
                name = name,
                ownerId = ownerId,
                type = type,
                restaurantCategory = restaurantCategory,
                weekDays = weekDays,
                logo = logo,
                picture = picture,
                storeLoc = storeLocation,
                activated = activated,
                vat = vat
            ).call { model: CreateStoreModel?, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    // Loads the local profile, or creates a new one when none is stored. Only id
                    // and English name are then overwritten from the response, and both become
                    // null if the response body is null.
                    var storeData = getStoreProfileFromDB()
                    if (storeData == null) {
                        storeData = StoreProfileDbModel()
                    }
                    storeData.id = model?.id
                    storeData.storeNameEnglish = model?.name
                    saveAndUpdateStoreProfileToDB(storeDbModel = storeData)
                    // Opens HomeActivity using the intent returned by addClearTaskFlag, then
                    // closes this screen.
                    Intent(this, HomeActivity::class.java).addClearTaskFlag().apply {
                        startActivity(this)
                        finish()
                    }
                }
                Result.Failure -> {
                    logD(error.toString())
                    showSomethingWrong()
                }
            }
        }
    }
}
