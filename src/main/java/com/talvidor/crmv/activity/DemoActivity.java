/*
 * Login screen for a demo account. onCreate colors the status bar, injects views, registers with
 * ExitAppUtils, then runs initViews and initListener; onDestroy unregisters. initViews prefills
 * the fields from credentials saved by an earlier successful login. The login button validates
 * input and posts the credentials with device details. On success it replaces the service address,
 * saves the credentials and starts ExperienceLoginActivity, while another text view places a
 * direct call to phoneNumber. initSystemBar is static and is also called by other activities.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.PermissionHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.ExitAppUtils;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * demo体验版登录界面
 *
 */
@ContentView(R.layout.activity_demo)
public class DemoActivity extends AppCompatActivity {

    //拨打的电话号码
    public  static final String phoneNumber = "4000000000";

    /**
     * Tapping this view places a call to phoneNumber.
     */
    @ViewInject(R.id.test_tv)
    private TextView call;

    @ViewInject(R.id.login_loginbtn)
    private Button loginBtn;

    @ViewInject(R.id.demo_login_username)
    private EditText userName;

    @ViewInject(R.id.demo_login_password)
    private EditText passWord;

    @ViewInject(R.id.demo_toolbar)
    private Toolbar toolBar;

    /**
     * A new dialog is created for each login attempt, and the request callback dismisses whichever
     * one is current.
     */
    private ProgressDialog progressDialog;


    /**
     * Starts this screen from the given activity; despite the name, nothing is returned.
     */
    public static void getInstance(Activity activity) {
        Intent intent = new Intent(activity, DemoActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initSystemBar(this);
        x.view().inject(this);
        // This registration is paired with delActivity in onDestroy.
        ExitAppUtils.getInstance().addActivity(this);
        initViews();
        initListener();
    }


    /**
     * 设置透明的状态栏
     *
     * @param activity
     */
    public static void initSystemBar(Activity activity) {
        // On KitKat and later the status bar becomes translucent, so layout content can draw
        // beneath it; callers add top padding under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            window.setAttributes(winParams);
        }

        // The tint manager runs on every version: it colors the status bar with gray_bg_primary
        // and also enables navigation bar tint.
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        tintManager.setStatusBarTintResource(R.color.gray_bg_primary);

    }


    /**
     * 初始化界面
     */
    private void initViews() {
        // The injected toolbar becomes the action bar, and enabling the home arrow is what makes
        // onOptionsItemSelected receive android.R.id.home.
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.INSTANCE;
            // These values are written by putExperienceLoginParam in the login callback below.
            Map map = preferencesHelper.getExperienceLoginParam(this);
            if (map != null) {
                // A missing key makes get return null and toString throw, and the catch swallows
                // it. For example, a map without "password" fills only the user name, while one
                // without "userId" fills neither field.
                userName.setText(map.get("userId").toString());
                passWord.setText(map.get("password").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 返回按钮
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Home finishes the screen, but the call still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void initListener() {


        /**
         * 拨号
         */
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result ends the click without calling, and nothing here retries.
                boolean success = PermissionHelper.INSTANCE.checkCallPhonePermission(DemoActivity.this, 0);
                if (!success) {
                    return;
                }

                Intent intent = new Intent();
                // ACTION_CALL places the call directly instead of opening the dialer, which is why
                // the permission check comes first.
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + DemoActivity.phoneNumber));
                startActivity(intent);
            }
        });

        /**
         * 登录按钮
         */
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = userName.getText().toString();
                final String password = passWord.getText().toString();
                // The account is checked before the password, so with both fields empty only the
                // account prompt appears.
                if (TextUtils.isEmpty(name)) {
                    Global.showMessage("请输入账号");
                } else if (TextUtils.isEmpty(password)) {
                    Global.showMessage("请输入密码");
                } else {
                    progressDialog = new ProgressDialog(DemoActivity.this);
                    progressDialog.setMessage("正在登陆...");
                    progressDialog.show();

                    Map parameter = new HashMap();
                    parameter.put("userId", name);
                    parameter.put("password", password);
                    // Key names, including clentType, are sent exactly as written.
                    parameter.put("loginKind", "2");
                    parameter.put("clentType", "android");
                    parameter.put("macAddress",
                            DeviceHelper.INSTANCE.getUniqueIndication(
                                    getContentResolver()));
                    parameter.put("phoneModel", DeviceHelper.INSTANCE.getDeviceModel());

                    HttpRequestHelper.INSTANCE.requestOfPost("http://demo.example/user/login",
                            parameter,
                            new Function2<Boolean, JSONObject, Unit>() {
                                @Override
                                public Unit invoke(Boolean success, JSONObject data) {
                                    // The dialog is dismissed before either branch, so it closes
                                    // on failure as well as on success.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // Counts as a failure when the request itself failed or the
                                    // response's success field is false; a blank msg falls back to
                                    // the generic request-failure text.
                                    if (!success || !JSONHelper.INSTANCE.parseBoolean(data, "success")) {
                                        String msg = JSONHelper.INSTANCE.parseString(data, "msg");
                                        Global.showMessage(msg.isEmpty() ? LanguagesHelper.INSTANCE.getErrorRequestDataFailure() : msg);
                                        return null;
                                    }

                                    // UrlHelper's service address is replaced only on success, and
                                    // before the next screen starts.
                                    UrlHelper.INSTANCE.setServiceAddress("http://cloud.example/");

                                    // Only user id and password are saved, the same pair initViews
                                    // reads back to prefill the form next time.
                                    Map parameter = new HashMap();
                                    parameter.put("userId", name);
                                    parameter.put("password", password);
                                    SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.INSTANCE;
                                    preferencesHelper.putExperienceLoginParam(DemoActivity.this, parameter);
                                    Intent intent = new Intent(DemoActivity.this, ExperienceLoginActivity.class);
                                    // This screen is not finished here, so backing out of
                                    // ExperienceLoginActivity returns to it.
                                    startActivity(intent);
                                    return null;
                                }
                            });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitAppUtils.getInstance().delActivity(this);
    }
}
