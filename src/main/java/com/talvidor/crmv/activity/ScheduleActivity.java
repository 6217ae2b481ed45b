/*
 * Shows a month calendar of schedule records, marks the days on which records start or end, and
 * lists the records of the selected day below it. Each reload goes through initDate, which loads
 * the schedule module settings, posts a month range with module flags and an optional owner filter
 * to requestUrl, rebuilds the calendar marks and the month list, then calls init to narrow that
 * list to one day. The toolbar title popup switches requestUrl between a record endpoint and a
 * summary endpoint. The add menu opens a popup for adding a record or planning a route. The search
 * menu swaps the main panel for a paged employee list, and the employee picked there becomes the
 * owner filter for later reloads; the shared year, month and day fields are seeded from the
 * calendar in initView before the first reload in onResume.
 */
package com.talvidor.crmv.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.calendarview.Calendar;
import com.calendarview.CalendarView;
import com.calendarview.OnDateChangeListener;
import com.calendarview.OnDateSelectedListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListMarkAdapter;
import com.talvidor.crmv.adapter.OperationListAdapter;
import com.talvidor.crmv.adapter.ScheduleOwnerListAdapter;
import com.talvidor.crmv.dataModels.ModuleModel;
import com.talvidor.crmv.dataModels.ScheduleOperationModel;
import com.talvidor.crmv.helper.DateHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.ParametersHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.model.ScheduleOwnerListItemModel;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_schedule)
public class ScheduleActivity extends AppCompatActivity implements OnDateSelectedListener, OnDateChangeListener {
    /**
     * Record JSON strings for the currently selected day, refilled in place by init; the day list,
     * list item clicks and the route planning action all read it by position.
     */
    private List<String> data = new ArrayList<>();
    /**
     * Record JSON strings for every record whose start or end month matches the shown month;
     * replaced by a new list on each successful reload, then filtered into data by init.
     */
    private List<String> list = new ArrayList<>();

    private ListMarkAdapter adapter;
    /**
     * Set in onCreateOptionsMenu and toggled by resetList, so it stays null until the options menu
     * has been created.
     */
    private MenuItem addItem;
    @ViewInject(R.id.tv_month_day)
    private TextView mTextMonthDay;
    @ViewInject(R.id.tv_year)
    private TextView mTextYear;
    @ViewInject(R.id.tv_current_day)
    private TextView mTextCurrentDay;
    @ViewInject(R.id.calendarView)
    private CalendarView mCalendarView;
    @ViewInject(R.id.list_mark)
    private ListView listView;
    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;

    @ViewInject(R.id.schedule_main)
    private View scheduleMain;

    @ViewInject(R.id.schedule_search)
    private View scheduleSearch;

    @ViewInject(R.id.owner_list)
    private ListView ownerList;
    @ViewInject(R.id.owner_search_view)
    private SearchView ownerSearchView;
    @ViewInject(R.id.owner_refresh_layout)
    private SmartRefreshLayout ownerRefreshLayout;

    /**
     * Taken from the ISHOME extra; when true, the toolbar back action finishes with RESULT_OK
     * instead of running the default back handling.
     */
    private Boolean isHome;
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    private PopupWindow mPopupWindowToolBar;
    /**
     * Endpoint posted to by initDate; it starts as the schedule record URL and resetList switches
     * it between that URL and the summary URL.
     */
    private String requestUrl = UrlHelper.INSTANCE.getRecordUrl("schedule", "");

    private PopupWindow operationViewPop;
    /**
     * Anchor under which the add operation popup drops down; it is looked up inside the main panel
     * in initListener.
     */
    private View line_GG;

    /**
     * Id of the employee picked in the search panel; when non-empty, each schedule reload sends it
     * as the owner parameter.
     */
    private String ownerId;
    /**
     * Name filter for the employee search; when empty, the employee request carries no search
     * condition.
     */
    private String ownerKeyword;
    private List<ScheduleOwnerListItemModel> ownerListItemModels = new ArrayList<>();
    /**
     * One-based page of the employee list: reset to 1 on refresh, raised on load more, and stepped
     * back when a load more request fails.
     */
    private int page = 1;

    /**
     * Shown year and month plus the selected day. The month is compared directly with the 1 to 12
     * month parsed from record dates, so it must use that same numbering.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initSet must run first because it injects the layout and the view fields that every
        // later init method uses. No schedule data is loaded here; the first load happens in
        // onResume.
        initSet();
        initView();
        initListener();
        initOwnerSearchView();
        initOwnerList();

        // Only the write permission is checked, but both calendar permissions are requested
        // together under request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    1
            );
        }
        isHome = getIntent().getBooleanExtra("ISHOME", false);
    }

    private void initSet() {
        DemoActivity.initSystemBar(this);
        // Sets the @ContentView layout and fills the @ViewInject fields; the toolbar calls below
        // would fail on null fields without this step.
        x.view().inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.back_icon);
        getSupportActionBar().setTitle(LanguagesHelper.INSTANCE.getUiScheduleSchedule());
        // The action bar title is hidden and the text goes into the title view instead;
        // initListener compares tab labels with this text to decide which tab starts checked.
        toolbarTitle.setText(LanguagesHelper.INSTANCE.getUiScheduleSchedule());
    }

    /**
     * Dispatches by list position in the operation popup: 0 adds a record and 1 opens route
     * planning. The ids stored in the popup models play no part here, and any other position does
     * nothing.
     */
    private void operationOfIndex(int index) {
        switch (index) {
            case 0: {
                operationOfAdd();
                break;
            }
            case 1: {
                operationOfGuiHua();
                break;
            }
        }
    }

    /**
     * Loads the schedule module behind a wait dialog, then opens the add form with planStartDate
     * and planEndDate pre-filled to cover one whole day.
     */
    private void operationOfAdd() {
        WaitDialog waitDialog = WaitDialog.showProgressDialog(this, "");
        ModuleHelper.INSTANCE.getModule(this, "schedule", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                waitDialog.dismiss();

                Intent intent = new Intent(ScheduleActivity.this, FormActivity.class);
                intent.putExtra("MODULE_ID", "schedule");
                intent.putExtra("VIEW_ID", "scheduleMAdd");
                JSONObject formValues = new JSONObject();
                Date now = new Date();

                // Use the selected day unless it is already over, then fall back to today
                Date d = DateHelper.INSTANCE.getDateForYmd(mYear, mMonth, mDay);
                Date endDate = DateHelper.INSTANCE.dayEndDate(d);
                // Example: if today is the 10th and the 5th is selected, the 5th has already
                // ended, so the form gets today's start and end. Selecting the 10th or a later day
                // keeps the selected day.
                if (endDate.getTime() > now.getTime()) {
                    Date startDate = DateHelper.INSTANCE.dayStartDate(d);
                    JSONHelper.INSTANCE.putAny(formValues, "planStartDate", DateHelper.INSTANCE.dateToStringOfServicePattern(startDate));
                    JSONHelper.INSTANCE.putAny(formValues, "planEndDate", DateHelper.INSTANCE.dateToStringOfServicePattern(endDate));
                } else {
                    Date startDate = DateHelper.INSTANCE.dayStartDate(now);
                    endDate = DateHelper.INSTANCE.dayEndDate(now);
                    JSONHelper.INSTANCE.putAny(formValues, "planStartDate", DateHelper.INSTANCE.dateToStringOfServicePattern(startDate));
                    JSONHelper.INSTANCE.putAny(formValues, "planEndDate", DateHelper.INSTANCE.dateToStringOfServicePattern(endDate));
                }

                intent.putExtra("FORM_VALUES", formValues.toString());
                intent.putExtra("FORM_OPERATION_TYPE", 1);
                intent.putExtra("ENTER_OPERATION_ID", "add");
                startActivity(intent);

                return null;
            }
        });
    }

    /**
     * Sends the records of the selected day to the route planning activity as one JSON array under
     * wait_plan. A string that fails to parse is logged and skipped, so the array can be shorter
     * than the shown list.
     */
    private void operationOfGuiHua() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            String s = data.get(i);
            try {
                JSONObject jsonObject = new JSONObject(s);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(ScheduleActivity.this, BaiduRoutePlanActivity.class);
        intent.putExtra("wait_plan", jsonArray.toString());
        startActivity(intent);
    }

    /**
     * Builds the add operation popup and the tab popup behind the toolbar title. Each popup dims
     * the window to 0.7 alpha while shown, and its dismiss listener restores the alpha.
     */
    private void initListener() {

        // line_GG is found through the included line view inside the main panel, not through the
        // activity root.
        line_GG = scheduleMain.findViewById(R.id.line).findViewById(R.id.line_gg);

        View operationViewInstance = getLayoutInflater().inflate(R.layout.scheduling_menu, null);

        int width;
        // Popup width is two fifths of the display width; for example, 1080 pixels gives 432.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        width = screenWidth * 2 / 5;

        // Because the popup is focusable and outside touches are allowed, a tap outside closes it,
        // and the dismiss listener below then runs.
        operationViewPop = new PopupWindow(operationViewInstance, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        operationViewPop.setTouchable(true);
        operationViewPop.setFocusable(true);
        operationViewPop.setOutsideTouchable(true);

        // Restores full window alpha, undoing the dimming applied when the add menu shows this
        // popup.
        operationViewPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        ListView operationList = (ListView) operationViewInstance.findViewById(R.id.list);

        // Labels and ids pair up by index into the operation models; only the clicked position
        // decides the action.
        String[] datas = new String[]{"新增", "路线规划"};
        String[] ids = new String[]{"1", "2"};

        ArrayList<ScheduleOperationModel> scheduleOperationModels = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            ScheduleOperationModel model = new ScheduleOperationModel(ids[i], datas[i]);
            scheduleOperationModels.add(model);
        }

        OperationListAdapter adapter = new OperationListAdapter(scheduleOperationModels, this);
        operationList.setAdapter(adapter);

        // The popup is dismissed before the operation runs, so the window is undimmed before a new
        // activity is started.
        operationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                disMissPopUpWindow(operationViewPop);
                operationOfIndex(position);
            }
        });

        final View vContactToolbar = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        final RadioGroup rgToolbar = (RadioGroup) vContactToolbar.findViewById(R.id.list_pop);

        mPopupWindowToolBar = new PopupWindow(vContactToolbar, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowToolBar.setTouchable(true);
        mPopupWindowToolBar.setFocusable(true);
        mPopupWindowToolBar.setOutsideTouchable(true);
        // Restores alpha and puts back the down arrow, so the title arrow is reset however the
        // popup was closed.
        mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
                Drawable orginalDrawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                orginalDrawable.setBounds(0, 0, 40, 40);
                toolbarTitle.setCompoundDrawables(null, null, orginalDrawable, null);
                toolbarTitle.setCompoundDrawablePadding(4);
            }
        });

        // Tab order matters: tag 0 is the schedule tab and tag 1 the summary tab, and resetList
        // treats any tag other than 0 as the summary.
        String[] tags = new String[]{LanguagesHelper.INSTANCE.getUiScheduleSchedule(), LanguagesHelper.INSTANCE.getUiScheduleScheduleSummary()};

        for (int i = 0; i < tags.length; i++) {
            String tab = tags[i];

            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
            radioButton.setText(tab);
            // The tag carries the tab index, which the checked-change listener reads back as an
            // Integer.
            radioButton.setTag(i);

            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

            rgToolbar.addView(radioButton, layoutParams);

            // The tab matching the current title starts checked. The listener is attached only
            // after this loop, so this initial check does not call resetList, which needs addItem
            // from the not-yet-created menu.
            if (tab.equals(toolbarTitle.getText()))
                rgToolbar.check(radioButton.getId());
        }
        // Choosing a tab copies its label into the title, closes the popup and reloads through
        // resetList with the tab index.
        rgToolbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                toolbarTitle.setText(radioButton.getText());
                disMissPopUpWindow(mPopupWindowToolBar);
                resetList((Integer) radioButton.getTag());
            }
        });
        // Initial down arrow, drawn as a 40 by 40 square with 4 pixels of padding, matching what
        // the dismiss listener sets.
        Drawable originalDrawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
        originalDrawable.setBounds(0, 0, 40, 40);
        toolbarTitle.setCompoundDrawables(null, null, originalDrawable, null);
        toolbarTitle.setCompoundDrawablePadding(4);
        // Toggles the tab popup: showing it dims the window and switches to the up arrow; closing
        // it sets the down arrow, and the dismiss listener resets it again.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindowToolBar != null) {
                    Drawable topDrawable;
                    if (!mPopupWindowToolBar.isShowing()) {
                        mPopupWindowToolBar.showAsDropDown(toolbar);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        topDrawable = getResources().getDrawable(R.mipmap.main_arrow_top_blue);
                    } else {
                        disMissPopUpWindow(mPopupWindowToolBar);
                        topDrawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                    }
                    topDrawable.setBounds(0, 0, 40, 40);
                    toolbarTitle.setCompoundDrawables(null, null, topDrawable, null);
                    toolbarTitle.setCompoundDrawablePadding(4);
                }
            }
        });
    }

    /**
     * Submitting a query stores it as the keyword and starts a refresh, which goes back to page 1
     * through the refresh listener.
     */
    private void initOwnerSearchView() {
        ownerSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ownerSearchView.clearFocus();
                ownerKeyword = query;
                ownerRefreshLayout.autoRefresh();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the field clears the keyword and reloads the unfiltered list. Other
                // text changes do nothing until the query is submitted, and returning false keeps
                // the default handling.
                if (ownerSearchView.getQuery().toString().isEmpty()) {
                    ownerKeyword = "";
                    ownerRefreshLayout.autoRefresh();
                }

                return false;
            }
        });
    }

    /**
     * Picking an employee returns to the main panel, shrinks the search list to that single entry,
     * shows the name in the search field, and reloads the month filtered by that employee's id.
     */
    private void initOwnerList() {
        ownerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The panels switch before the bounds check, so even a stale position closes the
                // search panel.
                scheduleMain.setVisibility(View.VISIBLE);
                scheduleSearch.setVisibility(View.GONE);

                if (ownerListItemModels.size() <= position)
                    return;

                ScheduleOwnerListItemModel model = ownerListItemModels.get(position);
                ownerKeyword = model.getTitle();
                // Passing false sets the text without submitting it. The text is non-empty, so the
                // change listener does not trigger a refresh either.
                ownerSearchView.setQuery(model.getTitle(), false);
                ownerListItemModels.clear();
                ownerListItemModels.add(model);

                ScheduleOwnerListAdapter adapter = new ScheduleOwnerListAdapter(ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(adapter);

                // ownerId must be set before initDate, which reads it when building the request;
                // the selected day is kept.
                ownerId = model.getId();
                initDate(mDay);
            }
        });

        ownerRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // A refresh always restarts at page 1, which makes loadEmployeeListData replace the list
        // instead of appending to it.
        ownerRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                page = 1;

                loadEmployeeListData();
            }
        });
        ownerRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Load more raises page before the request; if that request fails, loadEmployeeListData
        // steps it back.
        ownerRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                page++;

                loadEmployeeListData();
            }
        });
    }

    /**
     * Dismisses only a popup that exists and is showing, so callers can pass one that is already
     * closed.
     */
    private void disMissPopUpWindow(PopupWindow window) {
        if (null != window && window.isShowing()) {
            window.dismiss();
        }
    }

    /**
     * Tab index 0 selects the schedule record endpoint and shows the add action; any other index
     * selects the summary endpoint and hides it. The month is then reloaded with the same selected
     * day, and init later picks the summary display mode from the URL text.
     */
    private void resetList(int engineerFlag) {

        if (engineerFlag == 0) {
            requestUrl = UrlHelper.INSTANCE.getRecordUrl("schedule", "");
            addItem.setVisible(true);
        } else {
            requestUrl = UrlHelper.INSTANCE.getScheduleSumUrl();
            addItem.setVisible(false);
        }
        initDate(mDay);
    }

    private void initView() {

        // Tapping the month label opens year selection at mYear, hides the year label and puts the
        // year in the month label; back handling closes this selection.
        mTextMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.showSelectLayout(mYear);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });
        // Jumps the calendar back to the current date.
        findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToCurrent();
            }
        });
        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnDateChangeListener(this);
        // State starts at the calendar's current date, so the first reload from onResume already
        // has a month and a day to filter by.
        mYear = mCalendarView.getCurYear();
        mMonth = mCalendarView.getCurMonth();
        mDay = mCalendarView.getCurDay();
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));
        adapter = new ListMarkAdapter(this, data);
        listView.setAdapter(adapter);
        // Opens the tapped record in the view form, passing its JSON string from data as the form
        // values; the local named date holds that record JSON.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String date = data.get(position);
                WaitDialog waitDialog = WaitDialog.showProgressDialog(ScheduleActivity.this, "");
                ModuleHelper.INSTANCE.getModule(ScheduleActivity.this, "schedule", new Function1<ModuleModel, Unit>() {
                    @Override
                    public Unit invoke(ModuleModel moduleModel) {
                        waitDialog.dismiss();

                        Intent intent = new Intent(ScheduleActivity.this, FormActivity.class);
                        intent.putExtra("MODULE_ID", "schedule");
                        intent.putExtra("VIEW_ID", "scheduleMView");
                        intent.putExtra("FORM_VALUES", date);
                        startActivity(intent);

                        return null;
                    }
                });
            }
        });

        ((TextView)findViewById(R.id.owner_cancel_text_view)).setText(LanguagesHelper.INSTANCE.getOperationCancel());
    }

    /**
     * Reloads the shown month and then narrows it to day select. The module settings are loaded
     * first because they shape the request parameters, and the month list and calendar marks are
     * rebuilt only after a successful response.
     */
    private void initDate(int select) {
        // The dialog is dismissed only inside the request callback, so it stays up through both
        // the module load and the request.
        WaitDialog dialogLoad = new WaitDialog(this, "");
        dialogLoad.show();

        ModuleHelper.INSTANCE.getModule(this, "schedule", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                // The month is not zero-padded and the end day is written as 31. For example, with
                // month 3 the range is Y-3-01 to Y-3-31, where Y is mYear.
                String start = mYear + "-" + mMonth + "-01";
                String end = mYear + "-" + mMonth + "-31";

                Map params = new HashMap();
                params.put("moduleId", "schedule");
                params.put("start", start);
                params.put("end", end);

                // Without module settings, the request carries only the module id, the date range
                // and, if set, the owner.
                if (moduleModel != null) {
                    // Whenever settings exist, isExcludeEmp is sent as the text true or false; the
                    // flags and field names below are added only when set or non-empty.
                    params.put("isExcludeEmp", moduleModel.isExcludeEmp()+"");

                    if(moduleModel.isViewAllDeptData()){
                        params.put("isViewAllDeptData", true);
                    }

                    if(moduleModel.getOnlySearchOwner()){
                        params.put("onlySearchOwner", true);
                    }

                    if(!moduleModel.getEmpUpperAndLowerFields().isEmpty()){
                        params.put("empUpperAndLowerFields", moduleModel.getEmpUpperAndLowerFields());
                    }

                    if(!moduleModel.getRelEmpRangeSearchFieldName().isEmpty()){
                        params.put("relEmpRangeSearchFieldName", moduleModel.getRelEmpRangeSearchFieldName());
                    }

                    if(!moduleModel.getEmpRangeFieldName().isEmpty()){
                        params.put("empRangeFieldName", moduleModel.getEmpRangeFieldName());
                    }

                    // Fixed parameters are copied last among the module values, so a key that
                    // repeats an earlier one replaces it in the map.
                    Map<String, Object> fixedParameters = ParametersHelper.INSTANCE.parseFixedParameters(moduleModel.getFixedParams(), new JSONObject());
                    if(fixedParameters != null && !fixedParameters.isEmpty()) {
                        for (String k : fixedParameters.keySet()) {
                            params.put(k, fixedParameters.get(k));
                        }
                    }
                }

                // The owner goes in after everything else, so it overrides any owner key from the
                // fixed parameters.
                if(!ValueUtil.isEmpty(ownerId))
                    params.put("owner", ownerId);

                HttpRequestHelper.INSTANCE.requestOfBgThreadPost(requestUrl, params, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean success, JSONObject result) {
                        // The dialog is dismissed before the success check, so it also closes when
                        // the request fails.
                        dialogLoad.dismiss();

                        if(!success){
                            Global.showMessage(LanguagesHelper.INSTANCE.getErrorRequestDataFailure());
                            return null;
                        }

                        try {
                            // A response without a data array throws here and is caught below,
                            // leaving the calendar marks and the day list unchanged.
                            JSONArray jsonArray = result.getJSONArray("data");

                            List<Calendar> map = new ArrayList<>();
                            // list is replaced before the loop, and records whose start and end
                            // months both differ from the shown month are never added.
                            list = new ArrayList<>();
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    final String startDate = jsonObject.getString("planStartDate");
                                    final String endDate = jsonObject.getString("planEndDate");

                                    try {

                                        // Dates are parsed with Global.UTCFORMAT and reformatted
                                        // as two-digit day and month; for example, parseInt turns
                                        // the month text 03 into 3 for comparison with mMonth.
                                        Date sDate = Global.UTCFORMAT.parse(startDate);
                                        Date eDate = Global.UTCFORMAT.parse(endDate);

                                        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.CHINA);
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("MM", Locale.CHINA);

                                        String days_s = sdf.format(sDate);
                                        String days_e = sdf.format(eDate);

                                        String months_s = sdf2.format(sDate);
                                        String months_e = sdf2.format(eDate);

                                        // Mark the start and/or end day if it falls in the shown month
                                        if (mMonth == Integer.parseInt(months_s) && mMonth == Integer.parseInt(months_e)) {
                                            Calendar calendar = new Calendar();
                                            calendar.setYear(mYear);
                                            calendar.setMonth(mMonth);
                                            calendar.setDay(Integer.parseInt(days_s));
                                            map.add(calendar);

                                            // When the start and end fall on the same day, that
                                            // day is added to the marks twice.
                                            Calendar calendar2 = new Calendar();
                                            calendar2.setYear(mYear);
                                            calendar2.setMonth(mMonth);
                                            calendar2.setDay(Integer.parseInt(days_e));
                                            map.add(calendar2);

                                            list.add(jsonObject.toString());

                                            continue;
                                        } else if (mMonth == Integer.parseInt(months_s)) {
                                            Calendar calendar = new Calendar();
                                            calendar.setYear(mYear);
                                            calendar.setMonth(mMonth);
                                            calendar.setDay(Integer.parseInt(days_s));
                                            map.add(calendar);

                                            list.add(jsonObject.toString());
                                            continue;
                                        } else if (mMonth == Integer.parseInt(months_e)) {
                                            Calendar calendar = new Calendar();
                                            calendar.setYear(mYear);
                                            calendar.setMonth(mMonth);
                                            calendar.setDay(Integer.parseInt(days_e));
                                            map.add(calendar);

                                            list.add(jsonObject.toString());
                                            continue;
                                        }

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // The calendar marks are replaced with this month's set, then init
                            // filters list down to the day given to initDate.
                            mCalendarView.setSchemeDate(map);
                            init(select);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        return null;
                    }
                });

                return null;
            }
        });

    }

    /**
     * Rebuilds data from list for one day of the shown month and updates the adapter and the list
     * visibility. A record is kept if its start falls in the shown month on that day, or if its
     * end does.
     */
    private void init(int select) {

        data.clear();
        for (int i = 0; i < list.size(); i++) {
            String news = list.get(i);
            try {
                JSONObject jsonObject = new JSONObject(news);

                final String startDate = jsonObject.getString("planStartDate");
                final String endDate = jsonObject.getString("planEndDate");

                Date sDate = Global.UTCFORMAT.parse(startDate);
                Date eDate = Global.UTCFORMAT.parse(endDate);

                SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.CHINA);
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM", Locale.CHINA);

                String days_s = sdf.format(sDate);
                String days_e = sdf.format(eDate);

                String months_s = sdf2.format(sDate);
                String months_e = sdf2.format(eDate);

                // Example: a record running from the 28th of the previous month to the 2nd of the
                // shown month is listed when select is 2, through its end, but not when select is
                // 1, because days between start and end are not matched.
                if (mMonth == Integer.parseInt(months_s) && Integer.parseInt(days_s) == select) {
                    data.add(news);
                } else if (mMonth == Integer.parseInt(months_e) && Integer.parseInt(days_e) == select) {
                    data.add(news);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Summary mode is chosen by whether requestUrl contains summaryList, not by the selected
        // tab index.
        if (requestUrl.contains("summaryList")) {
            adapter.setIsSummary(true);
        } else {
            adapter.setIsSummary(false);
        }
        adapter.notifyDataSetChanged();

        // The list is hidden whenever the selected day has no records.
        if (data.size() > 0)
            listView.setVisibility(View.VISIBLE);
        else
            listView.setVisibility(View.GONE);

        // The year label is shown again here because opening year selection hides it.
        mTextYear.setVisibility(View.VISIBLE);
        mTextYear.setText(String.valueOf(mYear));

    }

    /**
     * Left empty; reloads are driven by onDateChange.
     */
    @Override
    public void onDateSelected(int year, int month, int day, String holiday, String scheme) {
    }

    /**
     * Updates the header labels and the shared year, month and day, then reloads the whole month
     * with the new day selected. Each date change therefore costs one module load and one request.
     */
    @Override
    public void onDateChange(int year, int month, int day, String scheme, String holiday) {

        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(month + "月");
        mTextYear.setText(String.valueOf(year));

        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
        initDate(day);
    }

    /**
     * Only the label changes here; mYear itself is updated only by onDateChange.
     */
    @Override
    public void onYearChange(int year) {
        mTextMonthDay.setText(String.valueOf(year));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // If the calendar pager is not shown, year selection is open, so this closes it on
            // page pos instead of leaving.
            if (!mCalendarView.getViewPager().isShown()) {
                // Example: with mYear - 2004 equal to 1 and mMonth 3, pos is 12 + 3 - 1 = 14.
                int pos = (mYear - 2004) * 12 + mMonth - 1;
                mTextYear.setVisibility(View.VISIBLE);
                mTextMonthDay.setText(mMonth + "月");
                mCalendarView.closeSelectLayout(pos);
            } else {
                // This branch calls the superclass back handling directly, so the search panel
                // step in this class's onBackPressed is not applied.
                if (isHome) {
                    this.setResult(RESULT_OK);
                    finish();
                } else
                    super.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is handled in stages: first it closes the search panel, then the year selection, and
     * only then does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (scheduleSearch.getVisibility() == View.VISIBLE) {
            scheduleMain.setVisibility(View.VISIBLE);
            scheduleSearch.setVisibility(View.GONE);

            return;
        }

        // pos uses the same formula as the toolbar back action, so both return the calendar to the
        // month held in mYear and mMonth.
        if (!mCalendarView.getViewPager().isShown()) {
            int pos = (mYear - 2004) * 12 + mMonth - 1;
            mTextYear.setVisibility(View.VISIBLE);
            mTextMonthDay.setText(mMonth + "月");
            mCalendarView.closeSelectLayout(pos);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is kept in addItem so resetList can hide it on the summary tab.
        addItem = menu.add(LanguagesHelper.INSTANCE.getOperationAdd());
        addItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setIcon(R.mipmap.list_operation_add);

        addItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                // Toggles the operation popup anchored under line_GG, dimming the window while it
                // is shown.
                if (null != operationViewPop) {
                    if (!operationViewPop.isShowing()) {
                        Drawable drawable;
                        operationViewPop.showAsDropDown(line_GG);
                        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        drawable = getResources().getDrawable(R.mipmap.main_arrow_top_blue);

                    } else {
                        disMissPopUpWindow(operationViewPop);
                    }
                }

                // Returning false leaves the click unconsumed, so it also reaches
                // onOptionsItemSelected, which passes it on to the superclass.
                return false;
            }
        });

        // The search item swaps the main panel for the employee search panel.
        android.view.MenuItem searchItem = menu.add(LanguagesHelper.INSTANCE.getOperationSearch());
        searchItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setIcon(R.mipmap.list_operation_search);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                scheduleMain.setVisibility(View.GONE);
                scheduleSearch.setVisibility(View.VISIBLE);

                // An automatic refresh happens only when no employees are loaded and no keyword is
                // set, so earlier results and filters are still there when the panel is reopened.
                if(ownerListItemModels.size() == 0 && ValueUtil.isEmpty(ownerKeyword)) {
                    ownerRefreshLayout.autoRefresh();
                }

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on each resume: this is the first load after onCreate, and it also refreshes the month
     * after returning from the add or view form.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initDate(mDay);
    }

    /**
     * Returns to the main panel without clearing ownerId or the keyword, so the owner filter stays
     * in effect.
     */
    public void searchCancelClickEvent(View v) {
        scheduleMain.setVisibility(View.VISIBLE);
        scheduleSearch.setVisibility(View.GONE);
    }

    /**
     * Requests one page of employees sorted by name in ascending order, with an optional name
     * filter, and shows the result in the search list.
     */
    private void loadEmployeeListData() {
        String requestUrl = UrlHelper.INSTANCE.getRecordUrl("employee", "");

        Map<String, Object> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        // Pages hold 10 entries; for example, page 3 sends start 20 with limit 10.
        params.put("start", String.valueOf((page - 1) * 10));
        params.put("limit", "10");
        params.put("order", "ASC");
        params.put("sort", "name");
        // The condition is sent as a one-element JSON array built from the list's toString; an
        // empty keyword sends no condition.
        if (!ValueUtil.isEmpty(ownerKeyword)) {
            JSONObject searchCondition = new JSONObject();
            JSONHelper.INSTANCE.putAnyOfCrude(searchCondition, "searchFieldName", "name");
            JSONHelper.INSTANCE.putAnyOfCrude(searchCondition, "searchFieldOperation", "ilike");
            JSONHelper.INSTANCE.putAnyOfCrude(searchCondition, "searchFieldValue", ownerKeyword);
            JSONHelper.INSTANCE.putAnyOfCrude(searchCondition, "dbType", "java.lang.String");

            List<JSONObject> searchConditions = new ArrayList<>();
            searchConditions.add(searchCondition);

            // The list's toString wraps the single object's JSON text in brackets, giving a JSON
            // array string.
            params.put("searchCondition", searchConditions.toString());
        }

        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(requestUrl, params, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean success, JSONObject jsonObject) {
                // On failure, the running refresh or load more is ended so the layout stops its
                // indicator.
                if (!success) {
                    Global.showMessage(LanguagesHelper.INSTANCE.getErrorRequestDataFailure());
                    if (page == 1) {
                        ownerRefreshLayout.finishRefresh();
                    } else {
                        // Stepping page back means the next load more asks again for the page that
                        // just failed.
                        page--;
                        ownerRefreshLayout.finishLoadMore();
                    }
                    return null;
                }

                JSONArray array = JSONHelper.INSTANCE.parseJSONArray(jsonObject, "data");
                List<JSONObject> models = JSONHelper.INSTANCE.toJSONList(array);
                JSONHelper.INSTANCE.parseInt(jsonObject, "total");

                List<ScheduleOwnerListItemModel> newOwnerListItemModels = new ArrayList<>();
                for (JSONObject modelInfo : models) {
                    newOwnerListItemModels.add(new ScheduleOwnerListItemModel(modelInfo));
                }

                // Page 1 replaces the list with a new object and later pages append to it; the
                // click handler reads the field, so it always sees the current list.
                if (page == 1) {
                    ownerListItemModels = newOwnerListItemModels;

                    ownerRefreshLayout.finishRefresh();
                } else {
                    ownerListItemModels.addAll(newOwnerListItemModels);

                    ownerRefreshLayout.finishLoadMore();
                }

                // A new adapter is built over the current list after every response, for refresh
                // and load more alike.
                ScheduleOwnerListAdapter adapter = new ScheduleOwnerListAdapter(ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(adapter);

                return null;
            }
        });
    }
}
