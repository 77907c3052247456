/*
 * Shows a heart-zone ring and number for a selected date range, and lets the user flip the panel
 * to cycle through five heart zones. request sends CMD_GET_TOP_HEART_DATA with dateKey, dateValue
 * and the zone, and TopHeartDataCmd answers with RES_GET_TOP_HEART_DATA, which handleHeartData
 * draws. Tapping the flip view picks the next zone, stores it as the view's tag and starts a
 * HeartRotateAnimation. When that animation finishes, onRotate requests the new zone and
 * broadcasts it on CMD_PROJECT_PUBLIC. dateKey, dateValue, mHeartType and lastType are shared
 * across these paths and survive recreation through the saved state.
 */
package com.normevia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.TopHeartDataCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.ui.SleepRoundView;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartRotateAnimation;
import com.normevia.heart.util.HeartType;

import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_home_top_heart)
public class HomeTopHeartFragment extends PELMENEXBaseFragment implements android.view.View.OnClickListener, HeartRotateAnimation.HeartRotateListener {

    @EWidget(id = R.id.sleepView)
    private SleepRoundView sleepView;


    @EWidget(id = R.id.fanZhuanView)
    private RelativeLayout relativeLayout;


    @EWidget(id = R.id.tvHeartTip)
    private TextView tvHeartTip;


    @EWidget(id = R.id.tvHeartNum)
    private TextView tvHeartNum;

    /**
     * The zone last requested from onRotate. It starts null, so the first completed flip always
     * sends a request.
     */
    private HeartType lastType;

    /**
     * The current zone. It is mirrored as the flip view's tag, which onClick reads to choose the
     * next zone.
     */
    private HeartType mHeartType = HeartType.HEART_HAVE_OXYGEN;

    /**
     * One of the TAG_DATE_* keys. It decides which argument initView reads into dateValue and is
     * sent as the request's "key".
     */
    private String dateKey = "TAG_DATE_DAY";
    private String dateValue = "";



    private HeartRotateAnimation rotateAnimation = null;

    /**
     * Sends the query and sets the tip text for the zone. A zone not listed leaves the tip
     * unchanged. isSendTheme is true only from onRotate, so only a finished flip announces the
     * zone.
     */
    private void request(String dateKey, String dateValue, HeartType theme, boolean isSendTheme) {


        HashMap<String, Object> dateMap = new HashMap<String, Object>();
        dateMap.put("key", dateKey);
        dateMap.put("data_value", dateValue);
        dateMap.put("HEART_TYPE", theme);
        sendNotification(new Notification("CMD_GET_TOP_HEART_DATA", mediatorName,
                dateMap));


        if (theme == HeartType.HEART_HAVE_OXYGEN) {//有氧
            tvHeartTip.setText(R.string.you_yang_sport);
        } else if (theme == HeartType.HEART_NO_OXYGEN) {//无氧
            tvHeartTip.setText(R.string.wu_yang_sport);
        } else if (theme == HeartType.HEART_FAT_BURNING) {//燃脂
            tvHeartTip.setText(R.string.zhi_fang_sport);
        } else if (theme == HeartType.HEART_EXERCISE) {//心肺
            tvHeartTip.setText(R.string.xin_fei_sport);
        } else if (theme == HeartType.HEART_WARNING) {//危险区
            tvHeartTip.setText(R.string.xin_lv_sport);
        }
        // Broadcasts the new zone as public type 1048638 so other listeners can follow it.
        if (isSendTheme)
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048638, theme));
    }


    @SuppressWarnings("unchecked")
    private void handleHeartData(INotification notification) {
        // Replies without a map payload are ignored.
        if (null == notification.getObj() || !(notification.getObj() instanceof HashMap)) {
            return;
        }
        HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
        // SCALE must be a Double and HEART_DATA an Integer for these unboxing casts. A scale of
        // 0.42 draws 42 on the ring.
        double scale = (double) map.get("SCALE");
        int num = (int) map.get("HEART_DATA");
        sleepView.setProgress((int) (scale * 100));
        tvHeartNum.setText(String.valueOf(num));

    }


    /**
     * The notification object, through toString, is a yyyyMMdd date. Only when it matches today
     * does this re-request the current key, value and zone 500 ms later, and it is skipped if the
     * fragment is then hidden.
     */
    private void handleTodayHearData(INotification notification) {

        String noworder = "yyyyMMdd";
        String orderDay = DateUtil2.formatDate(System.currentTimeMillis(), noworder);
        String datavalue = notification.getObj().toString();
        if (datavalue.equals(orderDay)) {

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isVisible()) {
                    request(dateKey, dateValue, mHeartType, false);
                }
            }, 500);

        }


    }


    /**
     * Replaces both dateKey and dateValue from the map's "key" and "data_value". The delayed
     * request reads them when it fires, so a later change within 500 ms wins.
     */
    private void handleChangeHeartData(INotification notification) {

        if (notification.getObj() != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
            dateKey = (String) map.get("key");
            dateValue = (String) map.get("data_value");


            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isVisible()) {
                    request(dateKey, dateValue, mHeartType, false);
                }
            }, 500);

        }


    }

    /**
     * Only dateKey changes here, and no request is sent.
     */
    private void changedTopChart(INotification notification) {
        if (notification.getObj() != null) {
            dateKey = notification.getObj().toString();
        }
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_TOP_HEART_DATA".equals(notification.getName())) {
            handleHeartData(notification);
        }
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Other public types are ignored.
            switch (notification.getType()) {
                case 1048634:
                    changedTopChart(notification);
                    break;
                case 1048636:
                    handleTodayHearData(notification);
                    break;
                case 1048637:
                    handleChangeHeartData(notification);
                    break;
            }

        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {

        // Restores all four state fields after recreation.
        if (savedInstanceState != null) {
            dateKey = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
            lastType = (HeartType) savedInstanceState.getSerializable("lastType");
            mHeartType = (HeartType) savedInstanceState.getSerializable("mHeartType");
        } else {
            // Picks the argument that matches dateKey. If none matches, dateValue keeps its empty
            // default.
            dateKey = (String) getArguments().getSerializable("dateType");

            if (dateKey == "TAG_DATE_DAY") {
                dateValue = getArguments().getString("tempDate");
            } else if (dateKey == "TAG_DATE_WEEK") {
                dateValue = getArguments().getString("tempWeek");
            } else if (dateKey == "TAG_DATE_MONTH") {
                dateValue = getArguments().getString("tempMonth");
            } else if (dateKey == "TAG_DATE_YEAR") {
                dateValue = getArguments().getString("tempYear");
            }
        }
        // Seeds the tag with the starting zone so the first tap advances from it.
        relativeLayout.setTag(mHeartType);
        sleepView.setColor(R.color.sleep_fense);
        relativeLayout.setOnClickListener(this);


        request(dateKey, dateValue, mHeartType, false);

    }


    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_GET_TOP_HEART_DATA",
                "RES_PROJECT_PUBLIC",
        };
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            case R.id.fanZhuanView:
                // The pivot passed to the rotation is the centre of the flip view.
                float centerX = relativeLayout.getWidth() / 2.0f;
                float centerY = relativeLayout.getHeight() / 2.0f;


                // Zones cycle HAVE_OXYGEN, NO_OXYGEN, FAT_BURNING, EXERCISE, WARNING, then back to
                // HAVE_OXYGEN. The boolean passed to the animation alternates at each step, and
                // any other tag, such as null, restarts at HAVE_OXYGEN.
                if (v.getTag() == HeartType.HEART_HAVE_OXYGEN || v.getTag() == HeartType.HEART_FAT_BURNING || v.getTag() == HeartType.HEART_WARNING) {
                    if (v.getTag() == HeartType.HEART_HAVE_OXYGEN) {
                        mHeartType = HeartType.HEART_NO_OXYGEN;
                    } else if (v.getTag() == HeartType.HEART_FAT_BURNING) {
                        mHeartType = HeartType.HEART_EXERCISE;
                    } else {
                        mHeartType = HeartType.HEART_HAVE_OXYGEN;
                    }
                    //view 2
                    rotateAnimation = new HeartRotateAnimation(centerX, centerY,
                            true, mHeartType);

                } else {
                    if (v.getTag() == HeartType.HEART_NO_OXYGEN) {
                        mHeartType = HeartType.HEART_FAT_BURNING;
                    } else if (v.getTag() == HeartType.HEART_EXERCISE) {
                        mHeartType = HeartType.HEART_WARNING;
                    } else {
                        mHeartType = HeartType.HEART_HAVE_OXYGEN;
                    }
                    //view 1
                    rotateAnimation = new HeartRotateAnimation(centerX, centerY,
                            false, mHeartType);

                }
                // The tag is updated before the animation runs, so a second tap during a flip
                // advances from the new zone.
                relativeLayout.setTag(mHeartType);


                if (rotateAnimation != null) {
                    rotateAnimation.setRotateListener(this);
                    // Keeps the rotated end state after the animation ends.
                    rotateAnimation.setFillAfter(true);
                    relativeLayout.startAnimation(rotateAnimation);
                }


                break;


            default:
                break;
        }

    }


    /**
     * 当动画停止时做出响应
     */
    @Override
    public void onRotate(float interpolatedTime, HeartType heartType) {
        // Acts only on the final frame. The lastType check skips a request, and the broadcast that
        // goes with it, when the zone has not changed.
        if (interpolatedTime == 1.0f) {


            if (lastType != heartType) {

                request(dateKey, dateValue, heartType, true);
                lastType = heartType;
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // The current state is re-queried each time the fragment becomes shown.
            request(dateKey, dateValue, mHeartType, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isVisible()) {
            request(dateKey, dateValue, mHeartType, false);
        }

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the four fields that initView restores.
        outState.putSerializable("lastType", lastType);
        outState.putString("dateType", dateKey);
        outState.putString("dateValue", dateValue);
        outState.putSerializable("mHeartType", mHeartType);

    }

    @Override
    public void removeNotifications() {
        // Removes the command registered in registNotifications.
        removeNotification("CMD_GET_TOP_HEART_DATA");
    }

    @Override
    public void registNotifications() {

        // Binds the command name to TopHeartDataCmd, so request() is handled by that command.
        registNotification("CMD_GET_TOP_HEART_DATA", new TopHeartDataCmd());
    }
}
