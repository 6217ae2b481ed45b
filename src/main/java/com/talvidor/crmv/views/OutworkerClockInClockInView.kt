/*
 * Shows a clock-in panel with a live time, two geo text fields and one button whose background and
 * title follow the model's clockInType. Callers pass a model through setModel, may later patch it
 * with setGeoInfo or setClockInType, and register tap callbacks with the bind methods; taps only
 * forward to those callbacks. A java.util.Timer ticks every second off the UI thread and posts the
 * time text back through the view. It is started on construction, cancelled on detach and
 * restarted on reattach.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringOfHmPattern
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.OutworkerClockInClockInModel

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class OutworkerClockInClockInView: ConstraintLayout {

  private var businessDistrictTextView: TextView? = null
  private var locationTextView: TextView? = null
  private var clockInBtnTimeTextView: TextView? = null
  private var clockInBtnTitleTextView: TextView? = null
  private var clockInBtnLayout: LinearLayout? = null

  /**
   * Null only after detach; onAttachedToWindow checks it so a view that is already ticking doesn't
   * get a second timer.
   */
  private var timer: Timer? = null

  /**
   * All three callbacks stay null until bound, so taps before binding do nothing.
   */
  private var clockInRecordHandler: (() -> Unit)? = null
  private var refreshLocationHandler: (() -> Unit)? = null
  private var clockInHandler: ((OutworkerClockInClockInModel) -> Unit)? = null

  constructor(context: Context): super(context) {
    initLayout(context)
  }

  constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
    initLayout(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
    initLayout(context)
  }

  private fun initLayout(context: Context) {
    LayoutInflater.from(context).inflate(R.layout.outworker_clock_in_clock_in_view, this)

    businessDistrictTextView = findViewById(R.id.business_district_text_view) as TextView?
    locationTextView = findViewById(R.id.location_text_view) as TextView?
    clockInBtnTimeTextView = findViewById(R.id.clock_in_btn_time_text_view) as TextView?
    clockInBtnTitleTextView = findViewById(R.id.clock_in_btn_title_text_view) as TextView?

    val clockInRecordTextView =
        findViewById(R.id.clock_in_record_text_view) as TextView

    clockInRecordTextView.text = LanguagesHelper.uiOutworkerClockInClockInRecord
    clockInRecordTextView.setOnClickListener {
      clockInRecordHandler?.invoke()
    }

    val refreshImageView = findViewById(R.id.refresh_image_view) as ImageView
    refreshImageView.setOnClickListener {
      refreshLocationHandler?.invoke()
    }

    clockInBtnLayout = findViewById(R.id.clock_in_btn_layout) as LinearLayout?
    clockInBtnLayout?.setOnClickListener {
      // The button tap is ignored until setModel has supplied a model.
      model?.let {
        clockInHandler?.invoke(it)
      }
    }

    // Fills the time before the timer's first tick reaches the UI thread.
    clockInBtnTimeTextView?.text = Date().toStringOfHmPattern()

    // Refresh the displayed clock time every second
    timer = Timer()
    // Runs at once with zero delay, then every 1000 ms on the Timer's own thread; the text is set on the UI thread.
    timer?.schedule(object: TimerTask() {
      override fun run() {
        clockInBtnTimeTextView?.post { clockInBtnTimeTextView?.text = Date().toStringOfHmPattern() }
      }
    }, 0, 1000)
  }

  var model: OutworkerClockInClockInModel? = null
    private set
  /**
   * Keeps the model object itself, so later setGeoInfo and setClockInType calls change the
   * caller's instance too.
   */
  fun setModel(model: OutworkerClockInClockInModel) {
    this.model = model

    // A null geoInfo leaves both text views set to null.
    businessDistrictTextView?.text = model.geoInfo?.parseString("businessCircle")
    locationTextView?.text = model.geoInfo?.parseString("location")

    // Values 1 and 2 get the active background with their own titles; any other value, including
    // 0, gets the inactive background and the clocked title.
    if (model.clockInType == 1) {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_active_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
    } else if (model.clockInType == 2) {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_active_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
    } else {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_inactive_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInClocked
    }
  }

  fun setGeoInfo(geoInfo: JSONObject) {
    // With no model yet the geo info is dropped and nothing is redrawn; otherwise setModel redraws
    // every field from the patched model.
    model?.geoInfo = geoInfo
    model?.let {
      setModel(it)
    }
  }

  /**
   * Updates the button even when no model is set; omitting atdDataId writes 0 over any earlier id.
   * Only the button is redrawn, not the geo texts.
   */
  fun setClockInType(clockInType: Int, atdDataId: Int = 0) {
    model?.clockInType = clockInType
    model?.atdDataId = atdDataId

    if (clockInType == 1) {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_active_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
    } else if (clockInType == 2) {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_active_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
    } else {
      clockInBtnLayout?.setBackgroundResource(R.drawable.outside_clock_in_inactive_btn_bg_shape)
      clockInBtnTitleTextView?.text = LanguagesHelper.uiOutworkerClockInClocked
    }
  }

  fun bindClockInRecord(handler: () -> Unit) {
    clockInRecordHandler = handler
  }

  fun bindRefreshLocation(handler: () -> Unit) {
    refreshLocationHandler = handler
  }

  fun bindClockIn(handler: (OutworkerClockInClockInModel) -> Unit) {
    clockInHandler = handler
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (timer == null) {
      timer = Timer()
      timer?.schedule(object: TimerTask() {
        override fun run() {
          clockInBtnTimeTextView?.post { clockInBtnTimeTextView?.text = Date().toStringOfHmPattern() }
        }
      }, 0, 1000)
    }
  }

  override fun onDetachedFromWindow() {
    // Cancelling stops further ticks; clearing the field lets the next attach start a new timer.
    timer?.cancel()
    timer = null
    super.onDetachedFromWindow()
  }

}
