/*
 * Runs a daily attendance screen where the user clocks in and out for a morning and an afternoon
 * slot against a configured workplace position. initViews reads the account's attendance config
 * into attendanceModel and the target fields. initListener binds the four slot buttons and keeps
 * their views, and initData then marks each slot from timestamps stored locally in attendanceData,
 * so initListener must run before initData. A tap goes through sign, which checks prerequisites
 * and builds params; startLocationNew then fetches a position, checks it against the allowed
 * distance and fills params, and doSign posts them and records the returned time.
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
import com.baidu.location.Poi;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DateHelper;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LocationHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.PermissionHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BDLocationListener so that onReceiveLocation can take fixes started through
 * startLocation; the request made from onCreate uses LocationHelper callbacks instead.
 */
public class AttendenceActivity extends BaseActivity implements
        BDLocationListener {

    /**
     * Attendance configuration from the logged-in account: schedule times, timeMode, target
     * latitude and longtitude, maxDistance and ifMaxDistSign. An object with no keys means no
     * configuration, and the location button refuses to open in that case.
     */
    private JSONObject attendanceModel;

    /**
     * Address text of the latest fix; it is set only when the fix carried a non-empty address, and
     * it is passed on as the location extra.
     */
    private String addrStr;

    /**
     * Target coordinates copied from attendanceModel in initViews; they stay 0 when the model is
     * empty or an earlier key is missing.
     */
    private double longtitude, latitude;

    /**
     * Each slot has a clock button, an icon and a time label; a clocked slot shows the label and
     * hides the button, and an open slot does the reverse.
     */
    private TextView attendanceAmSignon;
    private ImageView attendanceAmSignonIcon;
    private TextView attendanceAmSignonTime;

    private TextView attendanceAmSignoff;
    private ImageView attendanceAmSignoffIcon;
    private TextView attendanceAmSignoffTime;

    private TextView attendancePmSignon;
    private ImageView attendancePmSignonIcon;
    private TextView attendancePmSignonTime;

    private TextView attendancePmSignoff;
    private ImageView attendancePmSignoffIcon;
    private TextView attendancePmSignoffTime;

    /**
     * Kept as text only for the extra passed to SignAndQuitActivity; the range check reads
     * maxDistance from attendanceModel as an int.
     */
    private String maxDistance;
    private String signLocation;

    /**
     * Latest fix delivered to onReceiveLocation.
     */
    private BDLocation location;

    private LocationHelper locationHelper;

    /**
     * Row containers; with timeMode 1 the second pair is hidden, and any other mode shows all
     * four.
     */
    private RelativeLayout attendenceSecondOn, attendenceSecondOff, attendenceFirstOn, attendenceFirstOff;

    /**
     * Set by sign so that the next location result also submits params; the request made from
     * onCreate runs with it false and only records distance and address.
     */
    private boolean toSubmit = false;
    /**
     * Request body built by sign, with signType 1 for in or 2 for out and signPeriod 1 for morning
     * or 2 for afternoon. A location callback then adds position keys, and doSign sends it.
     */
    private JSONObject params;
    /**
     * Distance to the target as text, for example 250.0m, handed to SignAndQuitActivity as
     * signError.
     */
    private String distanceLocation;

    /**
     * Local sign timestamps in milliseconds under signOnAm, signOffAm, signOnPm and signOffPm. It
     * is null until something has been stored, and only values after today's midnight count as
     * done.
     */
    private JSONObject attendanceData;

    /**
     * Coordinates of the latest fix that had an address, as longtitudeField and latitudeField,
     * sent to SignAndQuitActivity as a string.
     */
    private JSONObject value;
    private Timer locationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attendence);

        initViews();

        initListener();

        // initData needs the slot views found in initListener, so this order matters;
        // startLocationNew then gets a first position while toSubmit is still false.
        initData();
        startLocationNew();
    }

    private void initViews() {

        LinearLayout attendence = (LinearLayout) findViewById(R.id.attendence);
        // From API 19 the root layout gets a top padding that DeviceHelper computes from 19 for
        // this context.
        if (Build.VERSION.SDK_INT >= 19) {
            attendence.setPadding(0, DeviceHelper.INSTANCE.getPixel(getApplicationContext(), 19), 0, 0);
        }
        if(getActionBar()!=null){

            getActionBar().hide();
        }

        TextView attendenceWeek = (TextView) findViewById(R.id.attendence_week);
        TextView attendenceDate = (TextView) findViewById(R.id.attendence_date);
        TextView attendenceTimeMorning = (TextView) findViewById(R.id.attendence_towork_morning_time);
        TextView attendenceTimeMorning2 = (TextView) findViewById(R.id.attendence_offwork_morning_time);
        TextView attendenceTimeAfternoon2 = (TextView) findViewById(R.id.attendence_offwork_afternoon_time);
        TextView attendenceTimeAfternoon = (TextView) findViewById(R.id.attendence_towork_afternoon_time);

        attendenceSecondOn = (RelativeLayout) findViewById(R.id.attendance_second_on);
        attendenceSecondOff = (RelativeLayout) findViewById(R.id.attendance_second_off);
        attendenceFirstOn = (RelativeLayout) findViewById(R.id.attendance_first_on);
        attendenceFirstOff = (RelativeLayout) findViewById(R.id.attendance_first_off);

        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
        String hehe = new SimpleDateFormat("EEEE").format(date);
        String nowTime = formatter.format(date);

        // Calendar months start at 0, so one is added; for the date header, March yields 3.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        attendenceDate.setText(LanguagesHelper.INSTANCE.uiAttendanceCurrentDate(year + "", month + "", day + ""));
        attendenceWeek.setText(DateHelper.INSTANCE.dateWeekText(date));
        try {
            // Fields are read only when the model has at least one key. A missing key makes
            // getString or getDouble throw, which skips the rest of this block, including the row
            // visibility and the time labels.
            attendanceModel = LoginHelper.INSTANCE.getAccountModel().getAttendanceModel();
            if (attendanceModel.keys().hasNext()) {
                String startTime1 = attendanceModel.getString("startTime1");
                String endTime1 = attendanceModel.getString("endTime1");
                String startTime2 = attendanceModel.getString("startTime2");
                String endTime2 = attendanceModel.getString("endTime2");
                int timeMode = attendanceModel.getInt("timeMode");
                maxDistance = attendanceModel.getString("maxDistance");
                signLocation = attendanceModel.getString("location");
                latitude = attendanceModel.getDouble("latitude");
                longtitude = attendanceModel.getDouble("longtitude");
                if (timeMode == 1) {
                    attendenceSecondOn.setVisibility(View.GONE);
                    attendenceSecondOff.setVisibility(View.GONE);
                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);
                } else {
                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);
                    attendenceSecondOn.setVisibility(View.VISIBLE);
                    attendenceSecondOff.setVisibility(View.VISIBLE);
                }
                // The labels show the configured times as stored, without further formatting.
                attendenceTimeMorning.setText(startTime1);
                attendenceTimeMorning2.setText(endTime1);
                attendenceTimeAfternoon.setText(startTime2);
                attendenceTimeAfternoon2.setText(endTime2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView attendenceTimeOne = (TextView) findViewById(R.id.attendence_towork_morning_tv);
        TextView attendenceTimeTwo = (TextView) findViewById(R.id.attendence_offwork_morning_tv);
        TextView attendenceTimeThree = (TextView) findViewById(R.id.attendence_towork_afternoon_tv);
        TextView attendenceTimeFour = (TextView) findViewById(R.id.attendence_offwork_afternoon_tv);
        // The same in and out labels are reused for both periods and localized through
        // LanguagesHelper.
        attendenceTimeOne.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoToWork());
        attendenceTimeTwo.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoOffWork());
        attendenceTimeThree.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoToWork());
        attendenceTimeFour.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoOffWork());
    }

    private void initListener() {

        // Opens the generic list screen with the attendance_data module and its list view id to
        // show past records.
        TextView attendenceRecord = (TextView) findViewById(R.id.attendence_barhistory);
        attendenceRecord.setText(LanguagesHelper.INSTANCE.getOperationHistory());
        attendenceRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(AttendenceActivity.this, ListActivity2.class);
                it.putExtra("MODULE_ID", "attendance_data");
                it.putExtra("VIEW_ID", "attendanceDataMlist");
                startActivity(it);
            }
        });

        ImageView backIv = (ImageView) findViewById(R.id.outside_back);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView backTv = (TextView) findViewById(R.id.outside_backtext);
        backTv.setText(LanguagesHelper.INSTANCE.getOperationBack());
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = (TextView) findViewById(R.id.title_text_view);
        titleTv.setText(LanguagesHelper.INSTANCE.getUiAttendanceTitle());
        // Opens SignAndQuitActivity with the target address, the last fix's address, the allowed
        // distance and the measured distance. value is added only after a fix with an address has
        // arrived, and the other extras can still be null if no fix has been taken.
        ImageView qingyin = (ImageView) findViewById(R.id.location_click);
        qingyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty model means there is no target to compare against, so the screen is not
                // opened.
                if (!attendanceModel.keys().hasNext()) {
                    Global.showMessage("未获取到打卡数据");
                    return;
                }
                Intent it = new Intent(AttendenceActivity.this, SignAndQuitActivity.class);
                it.putExtra("address", signLocation);
                it.putExtra("location", addrStr);
                it.putExtra("error", maxDistance);
                it.putExtra("signError", distanceLocation);
                if (value != null) {
                    it.putExtra("value", value.toString());
                }
                it.putExtra("latitude", latitude);
                it.putExtra("lontitude", longtitude);
                startActivity(it);
            }
        });

        // Each button calls sign with isAm and isIn: morning in is (true, true), morning out
        // (true, false), afternoon in (false, true) and afternoon out (false, false).
        attendanceAmSignon = (TextView) findViewById(R.id.attendence_towork_morning);
        attendanceAmSignon.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendanceAmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_morning_iv);
        attendanceAmSignonTime = (TextView) findViewById(R.id.attendence_towork_morning_ok);
        attendanceAmSignon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(true, true);
            }
        });

        attendanceAmSignoff = (TextView) findViewById(R.id.attendence_offwork_morning);
        attendanceAmSignoff.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendanceAmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_morning_iv);
        attendanceAmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_morning_ok);
        attendanceAmSignoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(true, false);
            }
        });

        attendancePmSignon = (TextView) findViewById(R.id.attendence_towork_afternoon);
        attendancePmSignon.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendancePmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_afternoon_iv);
        attendancePmSignonTime = (TextView) findViewById(R.id.attendence_towork_afternoon_ok);
        attendancePmSignon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(false, true);
            }
        });

        attendancePmSignoff = (TextView) findViewById(R.id.attendence_offwork_afternoon);
        attendancePmSignoff.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendancePmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_afternoon_iv);
        attendancePmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_afternoon_ok);
        attendancePmSignoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign(false, false);
            }
        });
    }

    /**
     * Restores the four slot states from shared preferences, so clocks made earlier today survive
     * a restart of the screen.
     */
    private void initData() {
        try {
            attendanceData = SharedPreferencesHelper.INSTANCE.getLocalAttendanceInfo(AttendenceActivity.this);
            // Formats today as a day string and parses it back with a midnight time appended,
            // giving the start of the current day. A stamp from yesterday evening falls below it,
            // and its slot shows as open again.
            String todayWithoutTime = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            Date todayStart = Global.DATEFORMAT.parse(todayWithoutTime + " 00:00:00");
            // Nothing is stored yet, so every slot is shown as open.
            if (attendanceData == null) {
                attendanceAmSignonTime.setVisibility(View.GONE);
                attendanceAmSignon.setVisibility(View.VISIBLE);
                attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);

                attendanceAmSignoffTime.setVisibility(View.GONE);
                attendanceAmSignoff.setVisibility(View.VISIBLE);
                attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);

                attendancePmSignonTime.setVisibility(View.GONE);
                attendancePmSignon.setVisibility(View.VISIBLE);
                attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);

                attendancePmSignoffTime.setVisibility(View.GONE);
                attendancePmSignoff.setVisibility(View.VISIBLE);
                attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
            } else {
                // A slot counts as done only when its key exists and its stamp is after midnight
                // today; the label then shows the stamp's time through DATEFORMATINDAY.
                if (attendanceData.has("signOnAm") && attendanceData.getLong("signOnAm") > todayStart.getTime()) {
                    attendanceAmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOnAm")))));
                    attendanceAmSignonTime.setVisibility(View.VISIBLE);
                    attendanceAmSignon.setVisibility(View.GONE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendanceAmSignonTime.setVisibility(View.GONE);
                    attendanceAmSignon.setVisibility(View.VISIBLE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffAm") && attendanceData.getLong("signOffAm") > todayStart.getTime()) {
                    attendanceAmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOffAm")))));
                    attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                    attendanceAmSignoff.setVisibility(View.GONE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendanceAmSignoffTime.setVisibility(View.GONE);
                    attendanceAmSignoff.setVisibility(View.VISIBLE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
                if (attendanceData.has("signOnPm") && attendanceData.getLong("signOnPm") > todayStart.getTime()) {
                    attendancePmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOnPm")))));
                    attendancePmSignonTime.setVisibility(View.VISIBLE);
                    attendancePmSignon.setVisibility(View.GONE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendancePmSignonTime.setVisibility(View.GONE);
                    attendancePmSignon.setVisibility(View.VISIBLE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffPm") && attendanceData.getLong("signOffPm") > todayStart.getTime()) {
                    attendancePmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOffPm")))));
                    attendancePmSignoffTime.setVisibility(View.VISIBLE);
                    attendancePmSignoff.setVisibility(View.GONE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendancePmSignoffTime.setVisibility(View.GONE);
                    attendancePmSignoff.setVisibility(View.VISIBLE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a parse error or a non-numeric stamp, leaves the slots in
            // whatever state was reached.
            e.printStackTrace();
        }
    }

    /**
     * Checks that a clock-out has a clock-in today, builds params for the tapped slot, then asks
     * for a position; the actual submission happens in the location callback.
     */
    private void sign(boolean isAm, boolean isIn) {

        try {
            String todayWithoutTime = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            Date todayStart = Global.DATEFORMAT.parse(todayWithoutTime + " 00:00:00");
            // Without timeMode no prerequisite is checked, and clock-ins are never blocked in any
            // mode.
            if (attendanceModel.has("timeMode")) {
                // In mode 1 both clock-out buttons require today's morning clock-in, so an
                // afternoon clock-out is also judged by signOnAm.
                if (attendanceModel.getInt("timeMode") == 1) {
                    if (!isIn && (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData.getLong("signOnAm") < todayStart.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                } else if (attendanceModel.getInt("timeMode") == 2) {
                    if (isAm && !isIn && (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData.getLong("signOnAm") < todayStart.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                    if (!isAm && !isIn && (attendanceData == null || !attendanceData.has("signOnPm") || attendanceData.getLong("signOnPm") < todayStart.getTime())) {
                        Global.showMessage(getString(R.string.attendance_withoutsignon));
                        return;
                    }
                }
            }

            params = new JSONObject();
            // Codes: in is 1 and out is 2; morning is 1 and afternoon is 2. doSign and the
            // location callbacks read them back.
            params.put("signType", isIn ? 1 : 2);
            params.put("signPeriod", isAm ? 1 : 2);
            // The device identifier goes under signEqu for a clock-in and under signOutEqu for a
            // clock-out.
            if (isIn) {
                params.put("signEqu", DeviceHelper.INSTANCE.getUniqueIndication(getContentResolver()));
            } else {
                params.put("signOutEqu", DeviceHelper.INSTANCE.getUniqueIndication(getContentResolver()));
            }
            // toSubmit must be set before the location request so that the callback knows to send.
            toSubmit = true;
            startLocationNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one position through LocationHelper, created once and reused, while a progress
     * dialog is shown. The callback dismisses the dialog, checks the range and stores display
     * values; when toSubmit is set, it also completes params and calls doSign.
     */
    public void startLocationNew() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper(AttendenceActivity.this);
        }
        progressDialog = Global.showProgress(this);
        locationHelper.startLocation(new Function1<JSONObject, Unit>() {
            @Override
            public Unit invoke(JSONObject jsonObject) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null result means no position: params are left incomplete and nothing is sent.
                if (jsonObject == null) {
                    Global.showMessage("无法获取当前位置");
                    return null;
                }
                try {
                    // The getDistance result is multiplied by 1000 and compared with maxDistance;
                    // for example, 0.25 becomes 250.0, which exceeds a maxDistance of 200.
                    double distance = Global.getDistance(jsonObject.getDouble("latitude"), jsonObject.getDouble("longtitude"), attendanceModel.getDouble("latitude"), attendanceModel.getDouble("longtitude")) * 1000;
                    // When ifMaxDistSign is false an out-of-range fix is refused, and
                    // distanceLocation and addrStr keep their earlier values. This also runs on
                    // the startup request. When ifMaxDistSign is true, any distance is accepted.
                    if (!attendanceModel.getBoolean("ifMaxDistSign") && distance > attendanceModel.getInt("maxDistance")) {
                        Global.showMessage(LanguagesHelper.INSTANCE.getUiWorkAttendanceNotAttendanceRange());
                        return null;
                    }
                    distanceLocation = distance + "m";
                    addrStr = jsonObject.getString("location");
                    // value is refreshed only when the fix includes an address, so an earlier one
                    // can remain.
                    if (!ValueUtil.isEmpty(addrStr)) {
                        value = new JSONObject();
                        value.put("longtitudeField", jsonObject.getDouble("longtitude"));
                        value.put("latitudeField", jsonObject.getDouble("latitude"));
                    }
                    // Position keys differ by direction: signLocation, signLongtitude and
                    // signLatitude for in, and the signOut-prefixed ones for out. signOffsetDist
                    // is written in both cases.
                    if (toSubmit) {
                        if (1 == params.getInt("signType")) {
                            params.put("signLocation", jsonObject.getString("location"));
                            params.put("signLongtitude", jsonObject.getDouble("longtitude"));
                            params.put("signLatitude", jsonObject.getDouble("latitude"));
                            params.put("signOffsetDist", distance);
                        } else {
                            params.put("signOutLocation", jsonObject.getString("location"));
                            params.put("signOutLongtitude", jsonObject.getDouble("longtitude"));
                            params.put("signOutLatitude", jsonObject.getDouble("latitude"));
                            params.put("signOffsetDist", distance);
                        }
                        doSign();
                    }
                } catch (JSONException e) {
                    // A missing key in the fix or in the model ends the callback; a failure
                    // message is shown only during a submission.
                    e.printStackTrace();
                    if (toSubmit) {
                        Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Starts location by handing this activity to LocationUtil as the listener, so results arrive
     * in onReceiveLocation, and checks location permission with request code 0.
     */
    public void startLocation() {
        LocationUtil.startLocation(this, this);
        PermissionHelper.INSTANCE.checkLocationPermission(AttendenceActivity.this, 0);
    }

    /**
     * Handles a BDLocation fix: dismisses the progress dialog, records the fix and, if it has an
     * address, refreshes addrStr and value. It then either submits params or records the distance
     * text.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.location = location;

        // Builds a readable description of the fix; the fields added depend on getLocType, such as
        // speed and satellites for GPS or operators for network fixes.
        StringBuffer sb = new StringBuffer(256);
        sb.append("time : ");
        sb.append(this.location.getTime());
        sb.append("\nerror code : ");
        sb.append(this.location.getLocType());
        sb.append("\nlatitude : ");
        sb.append(this.location.getLatitude());
        sb.append("\nlontitude : ");
        sb.append(this.location.getLongitude());
        sb.append("\nradius : ");
        sb.append(this.location.getRadius());
        if (this.location.getLocType() == BDLocation.TypeGpsLocation) {
            sb.append("\nspeed : ");
            sb.append(this.location.getSpeed());
            sb.append("\nsatellite : ");
            sb.append(this.location.getSatelliteNumber());
            sb.append("\nheight : ");
            sb.append(this.location.getAltitude());
            sb.append("\ndirection : ");
            sb.append(this.location.getDirection());
            sb.append("\naddr : ");
            sb.append(this.location.getAddrStr());
            sb.append("\ndescribe : ");
            sb.append("gps定位成功");

        } else if (this.location.getLocType() == BDLocation.TypeNetWorkLocation) {
            sb.append("\naddr : ");
            sb.append(this.location.getAddrStr());
            // 运营商信息
            sb.append("\noperationers : ");
            sb.append(this.location.getOperators());
            sb.append("\ndescribe : ");
            sb.append("网络定位成功");
        } else if (this.location.getLocType() == BDLocation.TypeOffLineLocation) {
            sb.append("\ndescribe : ");
            sb.append("离线定位成功，离线定位结果也是有效的");
        } else if (this.location.getLocType() == BDLocation.TypeServerError) {
            sb.append("\ndescribe : ");
            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
        } else if (this.location.getLocType() == BDLocation.TypeNetWorkException) {
            sb.append("\ndescribe : ");
            sb.append("网络不同导致定位失败，请检查网络是否通畅");
        } else if (this.location.getLocType() == BDLocation.TypeCriteriaException) {
            sb.append("\ndescribe : ");
            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
        }
        sb.append("\nlocationdescribe : ");
        sb.append(this.location.getLocationDescribe());// 位置语义化信息
        // POI entries are listed only when the SDK returned a list.
        List<Poi> list = this.location.getPoiList();// POI数据
        if (list != null) {
            sb.append("\npoilist size = : ");
            sb.append(list.size());
            for (Poi p : list) {
                sb.append("\npoi= : ");
                sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
            }
        }
        if (!ValueUtil.isEmpty(location.getAddrStr())) {
            addrStr = location.getAddrStr();
            value = new JSONObject();
            // JSONObject.put with a double throws for NaN or infinite values; the dialog is then
            // dismissed, and value may be left incomplete.
            try {
                value.put("longtitudeField", this.location.getLongitude());
                value.put("latitudeField", this.location.getLatitude());
            } catch (JSONException e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        }
        try {
            // Without a model there is no target, so a failure message is shown instead of a
            // distance.
            if (attendanceModel == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
            } else {
                double distance = Global.getDistance(location.getLatitude(), location.getLongitude(), attendanceModel.getDouble("latitude"), attendanceModel.getDouble("longtitude")) * 1000;
                // Here the range check applies only when submitting, so a plain refresh records
                // the distance whatever it is.
                if (toSubmit) {
                    if (!attendanceModel.getBoolean("ifMaxDistSign") && distance > attendanceModel.getInt("maxDistance")) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Global.showMessage(LanguagesHelper.INSTANCE.getUiWorkAttendanceNotAttendanceRange());
                        return;
                    }
                    // Fills the same position keys as startLocationNew, taken from the BDLocation
                    // getters.
                    if (params.getInt("signType") == 1) {
                        params.put("signLocation", location.getAddrStr());
                        params.put("signLongtitude", location.getLongitude());
                        params.put("signLatitude", location.getLatitude());
                        params.put("signOffsetDist", distance);
                    } else {
                        params.put("signOutLocation", location.getAddrStr());
                        params.put("signOutLongtitude", location.getLongitude());
                        params.put("signOutLatitude", location.getLatitude());
                        params.put("signOffsetDist", distance);
                    }
                    doSign();
                } else {

                    // Not submitting, so only the distance text is kept, for example 250.0m.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    distanceLocation = distance + "m";
                }
            }
        } catch (JSONException je) {
            // A missing key in attendanceModel stops here after the dialog is dismissed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            je.printStackTrace();
        }
    }

    /**
     * Posts params: signType 1 goes to the insert URL, and any other value goes to the update URL.
     * On success the returned sign time is shown on the matching slot and saved to shared
     * preferences.
     */
    private void doSign() {
        String requestUrl;
        if (JSONHelper.INSTANCE.parseInt(params, "signType") == 1) {
            requestUrl = UrlHelper.INSTANCE.insertRecordUrl("attendanceData");
        } else {
            requestUrl = UrlHelper.INSTANCE.updateRecordUrl("attendanceData");
        }
        // Every params entry is sent as a string form value, so numbers such as signOffsetDist
        // travel as text.
        Map<String, String> requestParams = new HashMap<>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            requestParams.put(key, JSONHelper.INSTANCE.parseString(params, key));
        }
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(requestUrl, requestParams, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean, JSONObject entity) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A failed request only shows a message; the slot views stay as they were, so the
                // user can tap again.
                if (!aBoolean) {
                    Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                } else {
                    try {
                        // The server's signOrSignOutDate, in milliseconds, is used as the recorded
                        // time rather than the device clock. If it is missing, the JSONException
                        // skips every update below, including the message.
                        Date signTime = new Date(entity.getLong("signOrSignOutDate"));
                        if (entity.has("msg")) {
                            Global.showMessage(entity.getString("msg"));
                        }
                        // Creates the store on the first successful sign when nothing was saved
                        // before.
                        if (attendanceData == null)
                            attendanceData = new JSONObject();
                        // The period and type pair picks one of four keys: (1,1) signOnAm, (1,2)
                        // signOffAm, (2,1) signOnPm and (2,2) signOffPm.
                        if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 1) {
                            attendanceData.put("signOnAm", signTime.getTime());
                            attendanceAmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(signTime)));
                            attendanceAmSignonTime.setVisibility(View.VISIBLE);
                            attendanceAmSignon.setVisibility(View.GONE);
                            attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                        } else if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 2) {
                            attendanceData.put("signOffAm", signTime.getTime());
                            attendanceAmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(signTime)));
                            attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                            attendanceAmSignoff.setVisibility(View.GONE);
                            attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                        } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 1) {
                            attendanceData.put("signOnPm", signTime.getTime());
                            attendancePmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(signTime)));
                            attendancePmSignonTime.setVisibility(View.VISIBLE);
                            attendancePmSignon.setVisibility(View.GONE);
                            attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                        } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 2) {
                            attendanceData.put("signOffPm", signTime.getTime());
                            attendancePmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(signTime)));
                            attendancePmSignoffTime.setVisibility(View.VISIBLE);
                            attendancePmSignoff.setVisibility(View.GONE);
                            attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                        }

                        // Saving the whole object keeps initData in step with what is shown here.
                        if (attendanceData != null) {
                            SharedPreferencesHelper.INSTANCE.putLocalAttendanceInfo(AttendenceActivity.this, attendanceData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the LocationUtil location used by startLocation when the screen closes.
        LocationUtil.stopLocation();
    }

}
