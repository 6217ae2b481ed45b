/*
 * Feedback form. initViews localizes the title, the buttons and the hint, and routes both buttons
 * to onClick. Confirm hides the keyboard and calls submit, while cancel finishes the screen.
 * submit checks connectivity and non-empty text, then posts the text to the user feedback URL
 * behind a WaitDialog. On success it shows a toast and closes; otherwise it shows an error and
 * stays open.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;
import org.xutils.x;

/**
 * 意见反馈
 *
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedBack;
    /**
     * Created in submit just before the request and dismissed in that request's callback.
     */
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_feedback);
        initViews();
    }

    private void initViews() {

        LinearLayout editMain = (LinearLayout) this.findViewById(R.id.edit_main);
        TextView okbtn = (TextView) this.findViewById(R.id.okbtn);
        okbtn.setText(LanguagesHelper.INSTANCE.getOperationConfirm());
        TextView backbtn = (TextView) this.findViewById(R.id.backbtn);
        backbtn.setText(LanguagesHelper.INSTANCE.getOperationCancel());
        TextView title = (TextView) this.findViewById(R.id.title_text_view);
        title.setText(LanguagesHelper.INSTANCE.getUiMineFeedback());

        feedBack = (EditText) this.findViewById(R.id.feedback);
        // The hint reuses the same feedback string shown as the title.
        feedBack.setHint(LanguagesHelper.INSTANCE.getUiMineFeedback());

        // 确定按钮增加点击事件
        okbtn.setOnClickListener(this);
        backbtn.setOnClickListener(this);
        //status bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Applies the same top offset for the status bar that the other screens use under this
            // version check.
            editMain.setPadding(0, DeviceHelper.INSTANCE.getPixel(getApplicationContext(), 19),
                    0, 0);
        }
        // getActionBar can return null here, hence the guard.
        if (getActionBar() != null)
            getActionBar().hide();
    }

    // 按钮点击事件监听
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okbtn:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before submit starts the request and shows the wait
                // dialog.
                imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

                submit();
                break;
            case R.id.backbtn:
                finish();
                break;
        }
    }

    private void submit() {
        // Connectivity is checked first, so an offline user gets the network message even when the
        // text is empty.
        boolean isAvailable = NetworkUtil.isNetworkConnected(x.app());
        if (!isAvailable) {
            Global.showMessage(LanguagesHelper.INSTANCE.getErrorNetworkIsNotAvailable());
            return;
        }
        String content = feedBack.getText().toString();
        // Empty content returns silently, with no dialog and no message.
        if (ValueUtil.isEmpty(content)) return;

        String url = UrlHelper.INSTANCE.getUserFeedbackUrl();
        Map parameters = new HashMap();
        parameters.put("content", content);

        waitDialog = new WaitDialog(this, "");
        waitDialog.show();

        HttpRequestHelper httpRequestHelper = HttpRequestHelper.INSTANCE;
        httpRequestHelper.requestOfBgThreadPost(url, parameters, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                waitDialog.dismiss();
                // Only the request result flag is checked, not the response body. On failure the
                // screen stays open with the text kept, so it can be sent again.
                if (aBoolean) {
                    Toast.makeText(FeedbackActivity.this, LanguagesHelper.INSTANCE.getHintOperationSuccess(), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Global.showMessage(LanguagesHelper.INSTANCE.getErrorRequestDataFailure());
                }
                return null;
            }
        });
    }
}
