/*
 * Collects a feedback text and an email address, checks them, and posts them as one JSON body
 * together with app, band, phone and locale details. initView sets up the title bar and then calls
 * bindListeners. The text watcher keeps contentLength and the counter label current. onClick reads
 * contentLength to refuse over-long text before calling submitFeedback, which builds the payload,
 * hands it to ServerSyncUtil.postDataAsync and closes the screen.
 */
package com.normevia.heart.activity.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.Locale;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************************************
 * 意见反馈界面
 ***********************************************************************************************/
@ELayout(Layout = R.layout.activity_feed_back)
public class FeedBackAct extends PELMENEXBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.goBack)
    ImageView backButton;
    @EWidget(id = R.id.title)
    TextView titleView;
    @EWidget(id = R.id.tvRight)
    TextView submitView;
    @EWidget(id = R.id.et_content)
    EditText contentEdit;
    @EWidget(id = R.id.et_email)
    EditText emailEdit;
    @EWidget(id = R.id.tv_sum)
    TextView countView;
    // 内容长度
    int contentLength = 0;

    /************************************************************************************
     * 初始化监听
     ***********************************************************************************/
    private void bindListeners() {
        // initView calls this once, after the title bar texts are set.
        backButton.setOnClickListener(this);
        // The watcher recounts from the whole field on every change instead of using the
        // callback's counts. The 500 limit only recolours the counter and blocks submit; typing
        // past it is still allowed. For example, 501 characters shows "501/500" in red, and
        // onClick then refuses to submit.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Counts the untrimmed text, so spaces count here, while onClick's empty check
                // trims them.
                contentLength = contentEdit.getText().toString().length();
                countView.setText(contentLength + "/500");
                // Exactly 500 characters stays grey and passes the check in onClick.
                if (contentLength > 500) {
                    countView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    countView.setTextColor(getResources().getColor(R.color.colorglay));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // 监听提交按钮事件
        submitView.setOnClickListener(this);
    }

    /**
     * 提交意见反馈
     */
    private void submitFeedback() {
        Session currSession = ZeronerMyApplication.getInstance().getSession();
        // 提交意见反馈
        String appName = getResources().getString(R.string.app_name);
        String appVersion = getAppVersion();
        // Each missing value is replaced by a fixed placeholder, so every key below gets a
        // non-empty string whatever the device or session holds.
        if (HeartUtils.isEmptyValue(appVersion)) {
            appVersion = "未知版本";
        }
        String equipName = currSession.getBluetoothDeviceName();
        if (HeartUtils.isEmptyValue(equipName)) {
            equipName = "未知设备";
        }
        String equipVersion = currSession.getFirmware();
        if (HeartUtils.isEmptyValue(equipVersion)) {
            equipVersion = "未知版本";
        }
        String phone = Build.MODEL;
        if (HeartUtils.isEmptyValue(phone)) {
            phone = "未知设备";
        }
        String androidVersion = Build.VERSION.RELEASE;
        if (HeartUtils.isEmptyValue(androidVersion)) {
            androidVersion = "未知版本";
        }
        String country = Locale.getDefault().getCountry();
        if (HeartUtils.isEmptyValue(country)) {
            country = "未知国家";
        }
        String email = emailEdit.getText().toString().trim();
        if (HeartUtils.isEmptyValue(email)) {
            email = "";
        }
        String description = contentEdit.getText().toString().trim();
        if (HeartUtils.isEmptyValue(description)) {
            description = "";
        }
        // All puts and the post sit in one try, so if a put throws, nothing is sent. finish still
        // runs afterwards either way.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_name", appName);
            jsonObject.put("app_ver", appVersion);
            jsonObject.put("equip_name", equipName);
            jsonObject.put("equip_ver", equipVersion);
            jsonObject.put("phone_name", phone);
            jsonObject.put("android_ver", androidVersion);
            jsonObject.put("country", country);
            jsonObject.put("email", email);
            jsonObject.put("description", description);
            // The body is the JSON text sent under "feedback". No result of the call is read here;
            // the screen closes right after it.
            ServerSyncUtil.postDataAsync("feedback", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.finish();
    }

    /**
     * 获取当前版本号
     */
    private String getAppVersion() {
        // Returns the package's versionName, or null when the lookup fails or no versionName is
        // set. submitFeedback then uses its placeholder.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null && info.versionName != null) {
            return info.versionName;
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                this.finish();
                break;
            case R.id.tvRight:
                // Content and email are both required after trimming. An all-space entry counts as
                // empty and only shows the contnt_isEmpty toast.
                if (HeartUtils.isEmptyValue(contentEdit.getText().toString().trim()) || HeartUtils.isEmptyValue(emailEdit.getText().toString().trim())) {
                    showToast(getResources().getString(R.string.contnt_isEmpty));
                    return;
                }
                if (contentLength > 500) {
                    showToast(getResources().getString(R.string.feedback_content_tip));
                    return;
                }
                // After submitFeedback the case runs on into default, which only breaks.
                submitFeedback();
            default:
                break;
        }
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        // The title bar texts are set before bindListeners wires the clicks and the watcher.
        titleView.setVisibility(View.VISIBLE);
        submitView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.feedback);
        submitView.setText(R.string.submit);
        bindListeners();
    }

    @Override
    public String[] listNotificationInterests() {
        // An empty array, matching the empty handNotification above.
        return new String[0];
    }
}
