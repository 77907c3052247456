/*
 * Lets the user pick a birth year and month on two wheels and turns them into a stored birth date
 * and age. showStoredAge loads the session values, or seeds them when birth is empty, and
 * snapshots them as lastAge and lastBirth. Each wheel selection runs updateBirth, which writes the
 * new birth into the session at once and recomputes age. The buttons either save and return, or
 * save and open GuideDoneSettingAct. The back key restores the snapshot. A RES_PROJECT_PUBLIC
 * notification of type 1048619 closes the screen.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.normevia.heart.ui.TimePickerView;
import com.normevia.heart.ui.WheelView;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/***********************************************************************************************
 * 修改年龄界面
 ***********************************************************************************************/
@ELayout(Layout = R.layout.activity_guide_age_setting)
public class GuideAgeSettingAct extends PELMENEXBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.timePickerView)
    private TimePickerView timePicker;

    @EWidget(id = R.id.tvAge)
    private TextView ageView;

    @EWidget(id = R.id.preButton)
    private Button preButton;

    @EWidget(id = R.id.nextButton)
    private Button nextButton;

    @EWidget(id = R.id.iv_body)
    private ImageView bodyImage;

    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;

    /**
     * These defaults are overwritten in showStoredAge from the session's birth, split on "-".
     */
    private String birthYear = "1988";
    private String birthMonth = "03";

    /**
     * A provisional value built from the fixed year 1988. showStoredAge replaces it before
     * anything reads it.
     */
    int age = DateUtil2.getCurrentYear() - 1988;
    // 生日（格式为 yyyy-MM-dd）
    String birthDate = "1988-03-01";
    /**
     * Snapshot taken in showStoredAge when the screen opens; onKeyDown writes it back.
     */
    String lastAge;
    String lastBirth;

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity. It is used
     * only to post the label update in updateBirth.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // 更新生日
    private void updateBirth() {
        StringBuffer sb = new StringBuffer();
        // 拼年份
        if (HeartUtils.isEmptyValue(birthYear)) {
            // Relies on the session birth having the form "yyyy-…"; the text before the first "-"
            // becomes the year.
            birthYear = ZeronerMyApplication.getInstance().getSession().getBirth().split("-")[0];
        }
        sb.append(birthYear).append("-");
        // 拼月份
        if (HeartUtils.isEmptyValue(birthMonth)) {
            // An empty month yields "00" in the stored birth.
            sb.append("00-");
        } else {
            // parseIntOrDefault receives 8 as its fallback, so wheel text it cannot read still
            // produces a month value.
            sb.append(HeartUtils.formatTwoDigits(HeartUtils.parseIntOrDefault(birthMonth, 8))).append("-");
        }
        // 日固定为 01
        sb.append("01");
        // 保存当前选择的值
        ZeronerMyApplication.getInstance().getSession().setBirth(sb.toString());
        // Age is computed from the full date with the day fixed at 01. The session birth is
        // already written above, even if the user later backs out, which is why onKeyDown restores
        // lastBirth.
        final int currentAge = DateUtil2.getAgeInYears(sb.toString(), "yyyy-MM-dd");
        age = currentAge;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ageView.setText(getResources().getString(
                        R.string.age_name, currentAge + " "));
                // birthDate changes only when this Runnable runs. Until then age is already new
                // while birthDate is still old, and saveAge stores whichever values are current.
                birthDate = sb.toString();
            }
        });
    }

    /**
     * Writes the current age and birthDate into the session, puts it back, and refreshes the
     * label.
     */
    private void saveAge() {
        Session currSession = ZeronerMyApplication.getInstance().getSession();
        currSession.setAge(age + "");
        currSession.setBirth(birthDate);
        ZeronerMyApplication.getInstance().setSession(currSession);
        String currAge = getResources().getString(
                R.string.age_name, age + " ");
        ageView.setText(currAge);
    }

    public void showStoredAge() {
        Session currSession = ZeronerMyApplication.getInstance().getSession();
        // An empty birth seeds 1988-03-01 with its computed age. Otherwise the stored age text
        // must be an integer, or Integer.parseInt throws.
        if (currSession.getBirth().equals("")) {
            age = DateUtil2.getAgeInYears("1988-03-01", "yyyy-MM-dd");
            currSession.setAge(age + "");
            currSession.setBirth("1988-03-01");
        } else {
            age = Integer.parseInt(currSession.getAge());
            currSession.setAge(currSession.getAge());
            currSession.setBirth(currSession.getBirth());
        }
        ZeronerMyApplication.getInstance().setSession(currSession);
        String currAge = getResources().getString(
                R.string.age_name, age + " ");
        ageView.setText(currAge);
        lastAge = age + "";
        lastBirth = currSession.getBirth();
        // The birth needs at least two "-" parts: "1990-07-01" gives year "1990" and month "07",
        // while a value without "-" throws at index 1.
        birthYear = lastBirth.split("-")[0];
        birthMonth = lastBirth.split("-")[1];
        birthDate = lastBirth;
    }

    @Override
    public void handNotification(INotification notification) {
        String name = notification.getName();
        // Only this name with type 1048619 closes the screen. GuideDoneSettingAct sends the same
        // type number, but under the name CMD_PROJECT_PUBLIC.
        if ("RES_PROJECT_PUBLIC".equals(name)) {
            int type = notification.getType();
            if (type == 1048619) {
                finish();
            }
        }
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        Session session = ZeronerMyApplication.getInstance().getSession();
        // Sex 1 shows the girl image; any other parsed value shows the boy image.
        if (HeartUtils.parseIntOrZero(session.getSex()) == 1) {
            bodyImage.setImageResource(R.drawable.girl_image);
        } else {
            bodyImage.setImageResource(R.drawable.boy_image);
        }
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Loads the stored birth into birthYear and birthMonth before the wheel listeners exist,
        // so a selection only ever replaces one part of it.
        showStoredAge();
        timePicker.setMonthListener(new WheelView.OnWheelSelectListener() {

            @Override
            public void onSelected(int selectedIndex, final String item) {
                // Empty wheel items are ignored, so birthYear and birthMonth keep their last
                // value.
                if (!HeartUtils.isEmptyValue(item)) {
                    birthMonth = item;
                    updateBirth();
                }
            }

            @Override
            public void onSelecting(int selectedIndex, String item) {

            }


        });
        timePicker.setYearListener(new WheelView.OnWheelSelectListener() {

            @Override
            public void onSelected(int selectedIndex, final String item) {
                if (!HeartUtils.isEmptyValue(item)) {
                    birthYear = item;
                    updateBirth();
                }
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
            case R.id.preButton:
                // Returns the current age as a string extra. Age is written to the session only
                // when "from" is present. In the guide flow only the birth, which updateBirth
                // already wrote, reaches the session.
                intent.putExtra("age", age + "");
                this.setResult(RESULT_OK, intent);
                if (getIntent().getStringExtra("from") != null) {
                    saveAge();
                }
                this.finish();
                break;
            case R.id.nextButton:
                saveAge();
                // Saves, then opens the next guide step without finishing this screen.
                changeView(GuideDoneSettingAct.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content view is set, so it comes before
        // super.onCreate. The frameLayout and preButton changes come after it.
        this.fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // A "from" extra marks editing from elsewhere: the frame is hidden and preButton is
        // relabelled as done.
        if (getIntent().getStringExtra("from") != null) {
            frameLayout.setVisibility(View.GONE);
            preButton.setText(getResources().getString(R.string.done_text));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the age from when the screen opened and ignores the wheel selection. A birth
        // already written by updateBirth is rolled back to the one from when the screen opened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Session currSession = ZeronerMyApplication.getInstance().getSession();
            currSession.setBirth(lastBirth);
            ZeronerMyApplication.getInstance().setSession(currSession);
            Intent intent = new Intent();
            intent.putExtra("age", lastAge);
            this.setResult(RESULT_OK, intent);
            this.finish();
            // Returning true stops the default back handling from running as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleException(SoftException exception) {

    }

    @Override
    public String[] listNotificationInterests() {
        // Subscribes to the one notification name that handNotification acts on.
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }
}
