/*
 * Shows a recorded clock-in entry: three text lines from an OutworkerClockInViewDataModel and, on
 * a Baidu MapView, a marker at the entry's coordinates. setModel can be called again and again.
 * Each call replaces the texts and clears the map before drawing, so no marker from an earlier
 * model is left behind.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.OutworkerClockInViewDataModel

class OutworkerClockInViewDataView : ConstraintLayout {
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var rightTextView: TextView? = null

    /**
     * Found in the inflated layout. Every map step uses safe calls, so if this view is absent the
     * map steps are skipped.
     */
    private var mapView: MapView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.outworker_clock_in_view_data_view, this)

        titleTextView = findViewById(R.id.title_text_view)
        subtitleTextView = findViewById(R.id.subtitle_text_view)
        rightTextView = findViewById(R.id.right_text_view)
        mapView = findViewById(R.id.map_view)
    }

    fun setModel(model: OutworkerClockInViewDataModel) {
        titleTextView?.text = model.title
        subtitleTextView?.text = model.subtitle
        rightTextView?.text = model.rightText

        // A zero latitude or longitude is treated as "no location". The texts are still updated,
        // and any earlier marker is removed from the map.
        if (model.latitude == 0.0 || model.longitude == 0.0) {
            mapView?.map?.clear()
            return
        }

        val latLng = LatLng(model.latitude, model.longitude)
        val baiduMap = mapView?.map
        // Clearing before adding keeps at most one marker on the map.
        baiduMap?.clear()

        val option = MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bmk_annotation_icon))
        baiduMap?.addOverlay(option)

        // The bounds hold only this one point, so the animation moves the map to the new marker.
        val builder = LatLngBounds.Builder()
        builder.include(latLng)
        val statusUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build())
        baiduMap?.animateMapStatus(statusUpdate)
    }
}
