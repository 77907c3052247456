/*
 * Lets the user pick a height from a wheel of 120 entries for 130 to 249. The entries are plain
 * numbers or inch values depending on a per-device setting flag. initView fills the wheel, seeds
 * the session height (165 when empty) and snapshots it. A selection updates the label and stores
 * selectedHeight as index + 130. Next either saves and opens GuideAgeSettingAct in the guide flow,
 * or returns the value; preButton and the back key return selectedHeight and initialHeight under
 * "hight". A RES_PROJECT_PUBLIC notification of type 1048619 closes the screen.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.WheelView;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/***********************************************************************************************
 * 修改身高界面
 ***********************************************************************************************/
@ELayout(Layout = R.layout.activity_guide_height_setting)
public class GuideHeightSettingAct extends PELMENEXBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.tvHeight)
    private TextView heightView;

    @EWidget(id = R.id.preButton)
    private Button preButton;

    @EWidget(id = R.id.nextButton)
    private Button nextButton;

    @EWidget(id = R.id.iv_body)
    private ImageView bodyImage;

    @EWidget(id = R.id.weelView)
    private WheelView heightWheel;

    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;

    /**
     * Read per Bluetooth device id from SettingsStore under "target_yingzhi"; when true, wheel
     * entries and labels use formatHeightInches.
     */
    private boolean useEnglish;
    private String selectedHeight = "165";
    private String initialHeight;
    /**
     * Null means the first-run guide flow; otherwise the screen was opened to edit a single value.
     */
    private String fromExtra;


    @Override
    public void handNotification(INotification notification) {

        String name = notification.getName();
        if ("RES_PROJECT_PUBLIC".equals(name)) {
            int type = notification.getType();
            if (type == 1048619) {
                finish();
            }
        }
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        fromExtra = getIntent().getStringExtra("from");
        Intent intent = getIntent();
        useEnglish = SettingsStore.getSettingFlag(GuideHeightSettingAct.this, ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");
        Session session = ZeronerMyApplication.getInstance().getSession();
        if (HeartUtils.parseIntOrZero(session.getSex()) == 1) {
            bodyImage.setImageResource(R.drawable.girl_image);
        } else {
            bodyImage.setImageResource(R.drawable.boy_image);
        }
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        heightWheel = (WheelView) findViewById(R.id.weelView);


        ArrayList<String> data = new ArrayList<String>();

        // Entry index and height differ by 130: 165 sits at index 35, which is why the empty case
        // below calls setDefault(35).
        for (int i = 130; i < 250; i++) {
            data.add(useEnglish ? formatHeightInches(String.valueOf(i)) : String.valueOf(i));
        }
        heightWheel.setData(data);
        if (!session.getHeight().equals("")) {
            // The stored height must be integer text, or parseInt throws; the wheel starts at
            // height - 130.
            int height = Integer.parseInt(session.getHeight());
            heightWheel.setDefault(height - 130);
            heightView.setText(useEnglish ? getResources().getString(R.string.height_name_engish, formatHeightInches(String.valueOf(height)) + " ") : getResources().getString(R.string.height_name, height + " "));
            session.setHeight(String.valueOf(height));

        } else {
            heightWheel.setDefault(35);
            heightView.setText(useEnglish ? getResources().getString(R.string.height_name_engish, formatHeightInches(String.valueOf(165)) + " ") : getResources().getString(R.string.height_name, 165 + " "));
            session.setHeight(String.valueOf(165));
            // The English height is reset to "0" only when no height was stored.
            session.setEnglishHeight(String.valueOf(0));
        }
        // initialHeight is kept for the back key; selectedHeight stays equal to it until a wheel
        // selection.
        initialHeight = session.getHeight();
        selectedHeight = session.getHeight();
        ZeronerMyApplication.getInstance().setSession(session);

        heightWheel.setOnSelectListener(new WheelView.OnWheelSelectListener() {
            @Override
            public void onSelected(final int selectedIndex, final String item) {
                // Posting to the main looper keeps the label update on the UI thread.
                // selectedHeight is taken from the index, not the item text, so it stays the
                // number from 130 to 249 even when the item shows inches.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        heightView.setText(useEnglish ? getResources().getString(R.string.height_name_engish, item + " ") : getResources().getString(R.string.height_name, item + " "));
                        selectedHeight = String.valueOf(selectedIndex + 130);
                    }
                });
            }

            @Override
            public void onSelecting(int selectedIndex, String item) {

            }

        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.nextButton:
                // 如果是初次设置，点击后直接跳转至下一步
                if (fromExtra == null) {
                    Session session = ZeronerMyApplication.getInstance().getSession();
                    session.setHeight(selectedHeight);
                    ZeronerMyApplication.getInstance().setSession(session);
                    this.changeView(GuideAgeSettingAct.class);
                } else {
                    intent.putExtra("hight", selectedHeight);
                    this.setResult(RESULT_CANCELED, intent);
                    this.finish();
                }
                break;
            case R.id.preButton:
                // 返回并记录
                intent.putExtra("hight", selectedHeight);
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("from") != null) {
            frameLayout.setVisibility(View.GONE);
            preButton.setText(getResources().getString(R.string.done_text));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            // Returns the height from when the screen opened. The wheel only changed
            // selectedHeight, so the session needs no rollback.
            intent.putExtra("hight", initialHeight);
            this.setResult(RESULT_OK, intent);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleException(SoftException exception) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    // 厘米换算为英寸
    private String formatHeightInches(String cmHeight) {
        // The value is divided by 100, then multiplied by 3.281 and by 12. For 165 that is 1.65 ×
        // 3.281 × 12 ≈ 64.96 before HeartUtils.roundToScale.
        double inHeight = Float.parseFloat(cmHeight) / 100 * 3.281 * 12;
        return "" + HeartUtils.roundToScale((float) inHeight, 2, 0.0);
    }
}
