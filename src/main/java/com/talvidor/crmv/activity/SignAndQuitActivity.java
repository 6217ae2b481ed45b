/*
 * Attendance location screen. initData reads the sign-in place, the address and error texts,
 * target coordinates and a JSON value from the launching intent. initView localizes labels,
 * centers and marks the map on the value's latitudeField/longtitudeField, and fills the text
 * views. The relocate button starts location updates with this activity as listener.
 * onReceiveLocation takes one fix, shows it on the map, stops updates, and writes the distance
 * from the intent's coordinates plus the current address; the activity lifecycle is forwarded to
 * the MapView.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.PermissionHelper;
import com.talvidor.crmv.util.LocationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignAndQuitActivity extends BaseActivity implements BDLocationListener {
    private String address;
    private String location;
    private String error;
    private String signError;
    /**
     * Target coordinates for the distance shown in onReceiveLocation; they are -1 when the intent
     * lacks them.
     */
    private double latitude;
    private double longtitude;
    /**
     * Parsed from the VALUE extra; it holds the coordinates the map is first centered and marked
     * on.
     */
    private JSONObject value;
    private BaiduMap map;
    private MapView mapView;
    private TextView signErrorText;
    private TextView locationText;
    /**
     * Intent extra keys that callers must use exactly as spelled, for example LONTITUDE maps to
     * "lontitude".
     */
    public static final String ADDRESS = "address";
    public static final String LOCATION = "location";
    public static final String ERROR = "error";
    public static final String LATITUDE = "latitude";
    public static final String LONTITUDE = "lontitude";
    public static final String SIGNERROR = "signError";
    public static final String VALUE = "value";
    /**
     * The last marked point, set from value in initView or by tapping the my-location icon.
     */
    private LatLng point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_signandquit);
        // initData runs after setContentView because it looks up sign_record_main in the inflated
        // layout.
        initData();
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        Intent intent = getIntent();
        address = intent.getStringExtra(ADDRESS);
        location = intent.getStringExtra(LOCATION);
        error = intent.getStringExtra(ERROR);
        latitude = intent.getDoubleExtra(LATITUDE, -1);
        longtitude = intent.getDoubleExtra(LONTITUDE, -1);
        signError = intent.getStringExtra(SIGNERROR);
        String valueStr = intent.getStringExtra(VALUE);
        try {
            // A missing VALUE extra yields an empty object. The later getDouble calls then throw
            // JSONException, which is caught, leaving the map unmoved and unmarked.
            value = new JSONObject(valueStr != null ? valueStr : "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RelativeLayout main = (RelativeLayout) findViewById(R.id.sign_record_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Same status-bar top offset as the other screens, under the same version check.
            main.setPadding(0, DeviceHelper.INSTANCE.getPixel(getApplicationContext(), 19), 0, 0);
        }
        if (getActionBar() != null)
            getActionBar().hide();
    }

    private void initView() {
        TextView title = (TextView) this.findViewById(R.id.title_text_view);
        title.setText(LanguagesHelper.INSTANCE.getUiAttendanceTitle());
        TextView addressLabel=(TextView) this.findViewById(R.id.address);
        addressLabel.setText(LanguagesHelper.INSTANCE.getUiAttendanceAttendancePlace());
        TextView addressNowLabel=(TextView) this.findViewById(R.id.address_now);
        addressNowLabel.setText(LanguagesHelper.INSTANCE.getUiAttendanceCurrentLocation());
        TextView maxOffsetLabel=(TextView) this.findViewById(R.id.max_offset_title_text_view);
        maxOffsetLabel.setText(LanguagesHelper.INSTANCE.getUiAttendanceMaxOffset());
        TextView currentOffsetLabel=(TextView) this.findViewById(R.id.current_offset_title_text_view);
        currentOffsetLabel.setText(LanguagesHelper.INSTANCE.getUiAttendanceCurrentOffset());
        mapView = (MapView) findViewById(R.id.location_map);
        map = mapView.getMap();
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);
        // Passing null removes any map click listener.
        map.setOnMapClickListener(null);


        // Zoom 16 is set here once; moveTo later builds a status with only a target.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(16).build());
        map.setMapStatus(mapStatusUpdate);
        map.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
            @Override
            public boolean onMyLocationClick() {
                // Marks wherever the my-location layer currently sits, as last set by
                // onReceiveLocation.
                MyLocationData data = map.getLocationData();
                point = new LatLng(data.latitude, data.longitude);
                markPoint(point);
                return false;
            }
        });


        try {
            // Both keys must be present; if either is missing, the exception skips both moveTo and
            // markPoint.
            point = new LatLng(value.getDouble("latitudeField"), value.getDouble("longtitudeField"));
            moveTo(point);
            markPoint(point);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView addressTextView = (TextView) findViewById(R.id.sign_address);
        locationText = (TextView) findViewById(R.id.location_address);
        TextView errorText = (TextView) findViewById(R.id.erroe_address);
        signErrorText = (TextView) findViewById(R.id.location_error);
        addressTextView.setText(address);
        locationText.setText(location);
        errorText.setText(error);
        signErrorText.setText(signError);

        LinearLayout reLoaction = (LinearLayout) findViewById(R.id.reloaction);
        reLoaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocation();
            }
        });

        ImageView backImageView = (ImageView) findViewById(R.id.sign_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView backTextView = (TextView) findViewById(R.id.sign_backtext);
        backTextView.setText(LanguagesHelper.INSTANCE.getOperationCancel());
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView reLocationTextView = (TextView) findViewById(R.id.relocation_text_view);
        reLocationTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceRelocation());


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    public void startLocation() {
        // Fixes are delivered to this activity's onReceiveLocation; location is started before the
        // permission check runs.
        LocationUtil.startLocation(getApplicationContext(), this);
        PermissionHelper.INSTANCE.checkLocationPermission(this, 0);

    }


    public void markPoint(LatLng point) {
        // clear removes every overlay, so at most one marker shows at a time.
        map.clear();

        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_mark);
        MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
        map.addOverlay(option);

    }

    public void moveTo(LatLng point) {
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).build());
        map.animateMapStatus(update);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // This local point shadows the field, so a received fix moves the map but does not change
        // the field or the marker.
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());

        MyLocationData data = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(location.getDirection())
                .latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
        map.setMyLocationData(data);
        moveTo(point);
        // Updates stop after the first fix, so each relocate tap yields a single reading.
        LocationUtil.stopLocation();

        // Distance is measured to the coordinates from the intent, not to the marked point.
        double distance = Global.getDistance(location.getLatitude(), location.getLongitude(), this.latitude, this.longtitude);

        // At or below 1000, the value is scaled by 100000, rounded and integer-divided by 100; for
        // example 0.5 gives 50000 / 100 = 500, shown as "500m". Above 1000, the raw double is
        // printed with "km" appended.
        String distanceText = distance > 1000 ? distance + "km" : Math.round(distance * 100000) / 100L + "m";
        signErrorText.setText(distanceText);
        locationText.setText(location.getAddrStr());
    }
}
