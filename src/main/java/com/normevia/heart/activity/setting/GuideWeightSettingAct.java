/*
 * Weight picker with a wheel of 220 entries for 30 to 249 kg. The labels are shown in pounds when
 * the device's "target_yingzhi" setting flag is on, but every stored or returned weight stays in
 * kilograms. initView seeds the session weight, using 50 when it is empty, and sets the wheel
 * position to weight minus 30. Each wheel selection updates the label and sets selectedWeight to
 * index plus 30. In the first-run guide the next button saves that selection and opens the height
 * screen. Otherwise the screen hands a "weight" extra back to its caller from one of three places:
 * the pre button, the next button or the back key.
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

@ELayout(Layout = R.layout.activity_guide_weight_setting)
public class GuideWeightSettingAct extends PELMENEXBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.tvWeight)
    private TextView weightText;
    @EWidget(id = R.id.preButton)
    private Button preButton;
    @EWidget(id = R.id.nextButton)
    private Button nextButton;
    @EWidget(id = R.id.iv_body)
    private ImageView img_body;   //小人
    @EWidget(id = R.id.weelView)
    private WheelView wheelView;
    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;
    /**
     * "from" extra; null means the first-run guide.
     */
    private String fromSource;
    /**
     * Current selection in kilograms, stored as the string of wheel index plus 30.
     */
    private String selectedWeight;//当前选择的体重
    /**
     * Weight in kilograms when the screen opened; the back key returns this and not the current
     * selection.
     */
    private String weightValue;
    /**
     * When true, labels show pounds; the kilogram values behind them do not change.
     */
    private boolean isYingZhi;

    /**
     * Multiplies kilograms by 2.2046226 and rounds to scale 2 through HeartUtils.roundToScale;
     * "50" gives about 110.231 before rounding. A non-numeric string throws NumberFormatException.
     */
    private String getEngishWeight(String weight) {
        return HeartUtils.roundToScale((float) (Float.parseFloat(weight) * 2.2046226), 2, 0.0) + "";
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())
                && notification.getType() == 1048619) {
            finish();
        }
    }

    @Override
    public void handleException(SoftException exception) {

    }

    @Override
    public void initView(View parent, Bundle savedInstanceState) {
        fromSource = getIntent().getStringExtra("from");
        isYingZhi = SettingsStore.getSettingFlag(this, ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");
        //体重
        Session session = ZeronerMyApplication.getInstance().getSession();
        // parseIntOrZero maps an empty or non-numeric sex to 0, so only "1" shows the girl image.
        if(HeartUtils.parseIntOrZero(session.getSex()) == 1){
            img_body.setImageResource(R.drawable.girl_image);
        }else{
            img_body.setImageResource(R.drawable.boy_image);
        }

        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        ArrayList<String> weights = new ArrayList<String>();
        // Wheel index i holds 30 + i kg, so index = kg - 30 both in kilogram and in pound mode.
        for(int i=30; i<250; i++){
            weights.add(isYingZhi ? getEngishWeight(String.valueOf(i)) : String.valueOf(i));
        }
        wheelView.setData(weights);

        // No stored weight: 50 kg is shown at index 20 (50 - 30) and also written into the
        // session.
        if(session.getWeight().equals("")){
            wheelView.setDefault(20);
            weightText.setText(isYingZhi ? getResources().getString(
                    R.string.weight_name_engish, getEngishWeight("50")+" ") : getResources().getString(
                    R.string.weight_name, 50+" "));
            session.setWeight(String.valueOf(50));
            // English weight is reset to "0" on this path, as it is on the other one.
            session.setEnglishWeight(String.valueOf(0));
            weightValue = 50+"";
            selectedWeight = weightValue;
        }else{
            // A stored weight of 72 puts the wheel at index 42; a non-integer string would throw
            // NumberFormatException.
            int weight = Integer.parseInt(session.getWeight());
            wheelView.setDefault(weight-30);
            weightText.setText(isYingZhi ? getResources().getString(
                    R.string.weight_name_engish, getEngishWeight(weight+"")+" ") : getResources().getString(
                    R.string.weight_name, weight+" "));
            weightValue = weight+"";
            selectedWeight = weightValue;
            session.setWeight(String.valueOf(weight));
            session.setEnglishWeight(String.valueOf(0));
        }
        // Saves the seeded session so the default weight is kept even if the user never moves the
        // wheel.
        ZeronerMyApplication.getInstance().setSession(session);

        //选择体重时间回调
        WheelView.OnWheelSelectListener wheelSelectListener = new WheelView.OnWheelSelectListener() {
            @Override
            public void onSelecting(int index, String data) {
            }

            @Override
            public void onSelected(final int index, final String data) {
                // Posts to the main looper so the label is updated on the UI thread, whichever
                // thread the wheel calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // data is the wheel's own label, already in kilograms or pounds, so it is
                        // shown without conversion.
                        weightText.setText(isYingZhi ? getResources().getString(
                                R.string.weight_name_engish, data+" ") : getResources().getString(
                                R.string.weight_name, data+" "));
                        // Uses the index rather than data so the value stays in kilograms in pound
                        // mode too; index 42 gives "72".
                        selectedWeight = String.valueOf(index+30);
                    }
                });
            }
        };
        wheelView.setOnSelectListener(wheelSelectListener);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        Session session = ZeronerMyApplication.getInstance().getSession();
        switch (v.getId()) {
            // Returns the current selection with RESULT_OK without writing it to the session.
            case R.id.preButton:
                intent = new Intent();
                intent.putExtra("weight", selectedWeight);
                GuideWeightSettingAct.this.setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.nextButton:
                //如果是第一次运行软件
                if(fromSource == null){
                    // Only this path saves the selection into the session before moving on to the
                    // height screen.
                    session.setWeight(selectedWeight);
                    ZeronerMyApplication.getInstance().setSession(session);
                    changeView(GuideHeightSettingAct.class);
                }else{
                    // Returns the session weight seeded in initView, not the wheel selection, with
                    // RESULT_CANCELED.
                    intent = new Intent();
                    intent.putExtra("weight", session.getWeight());
                    GuideWeightSettingAct.this.setResult(RESULT_CANCELED, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // When opened with "from", the frame layout is hidden and the pre button is relabelled as
        // done.
        if(getIntent().getStringExtra("from") != null){
            frameLayout.setVisibility(View.GONE);
            preButton.setText(getResources().getString(R.string.done_text));
        }
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            // Returns the opening weight with RESULT_OK, so changes on the wheel are not reported.
            intent.putExtra("weight", weightValue);
            GuideWeightSettingAct.this.setResult(RESULT_OK, intent);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
