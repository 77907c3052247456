/*
 * Shows one day of heart-rate data for the session's user and paired device: a chart fed from
 * HeartRateRepository and four duration rows, each with a text and a bar whose width grows with
 * the minutes. Three loaders share one path: one takes epoch milliseconds, one takes a yyyy-MM-dd
 * string, and one takes a notification carrying a yyyyMMdd value. Each reads the day's list, shows
 * either the chart layout or an empty layout with a pulsing icon, asks the repository for the
 * per-zone summary and renders it through showDurations. The selectedDate field links them:
 * initView and the date notification set it, and resume and several RES_PROJECT_PUBLIC types
 * reread it. An info button opens a dialog whose WebView loads a bundled HTML page that fetches
 * its text through a JavaScript bridge.
 */
package com.normevia.heart.fragment.main.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.HeartDataCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.HeartChart;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.belveto.framework.controller.util.Utils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * The annotations name the layout and the view id behind each widget field; the class sends and
 * receives notifications through its base class, and registers HeartDataCmd only between
 * registNotifications and removeNotifications.
 */
@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
@ELayout(Layout = R.layout.fragment_heart_new)
public class HomeBottomHeartFragment extends PELMENEXBaseFragment implements View.OnClickListener {

    // Assigned in initView and used by every loader through setData, so it must be set before the
    // first load runs.
    HeartChart heartChart;

    @EWidget(id = R.id.heart_layout)
    private View heartLayout;
    @EWidget(id = R.id.info)
    private ImageView info;
    @EWidget(id = R.id.aerobic_exercise)
    private View aerobicExercise;
    @EWidget(id = R.id.aerobic_exercise_data)
    private TextView aerobicExerciseData;
    @EWidget(id = R.id.anaerobic_exercise)
    private View anaerobicExercise;
    @EWidget(id = R.id.anaerobic_exercise_data)
    private TextView anaerobicExerciseData;
    @EWidget(id = R.id.cardio_pulmonary_exercise)
    private View cardioPulmonaryExercise;
    @EWidget(id = R.id.cardio_pulmonary_exercise_data)
    private TextView cardioPulmonaryExerciseData;
    @EWidget(id = R.id.heart_rate_alarm)
    private View heartRateAlarm;
    @EWidget(id = R.id.heart_td)
    private ImageView heart_td;
    @EWidget(id = R.id.heart_rate_alarm_data)
    private TextView heartRateAlarmData;
    @EWidget(id = R.id.heart_layout_no)
    private FrameLayout heartLayoutNo;
    // Result of getHeartRateHours for the shown day; each loader replaces it, with an empty list
    // when the repository returns null, so a loader never leaves it null.
    List<Integer> durationList= new ArrayList<Integer>();
    // Per-zone minutes from getHeartTimeOfSport; showDurations and setBarWidths read indices 1 to
    // 4 and never index 0.
    List<Integer> summaryList= new ArrayList<Integer>();
    // Created on first use by whichever loader runs first and then reused by all three for the
    // field lookups.
    Calendar calendar=null;
    // Day currently shown, kept as yyyy-MM-dd because loadDataByDate parses that form; empty until
    // initView or handleHeartData sets it.
    String selectedDate="";
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    // Sizes the four bars from entries 1 to 4 of the list: each width is 10dp plus value times the
    // entry in pixels, truncated to int, with a fixed 20dp height. With value 1.75 and 60 minutes
    // a bar is 10dp + 105px; the list needs at least five elements even though entry 0 is unused.
    private void setBarWidths(float value,List<Integer> durationList){
        //有氧
        ViewGroup.LayoutParams layoutParams=aerobicExercise.getLayoutParams();
        layoutParams.width=Utils.dip2px(getActivity(), 10)+(int)(value*durationList.get(1).intValue());
        layoutParams.height=Utils.dip2px(getActivity(),20);
        aerobicExercise.setLayoutParams(layoutParams);
        //无氧
        ViewGroup.LayoutParams layoutParams1=anaerobicExercise.getLayoutParams();
        layoutParams1.width=Utils.dip2px(getActivity(), 10)+(int)(value*durationList.get(2).intValue());
        layoutParams1.height=Utils.dip2px(getActivity(),20);
        anaerobicExercise.setLayoutParams(layoutParams1);
        //心肺
        ViewGroup.LayoutParams layoutParams2=cardioPulmonaryExercise.getLayoutParams();
        layoutParams2.width=Utils.dip2px(getActivity(), 10)+(int)(value*durationList.get(3).intValue());
        layoutParams2.height=Utils.dip2px(getActivity(),20);
        cardioPulmonaryExercise.setLayoutParams(layoutParams2);
        //放置
        ViewGroup.LayoutParams layoutParams3=heartRateAlarm.getLayoutParams();
        layoutParams3.width=Utils.dip2px(getActivity(), 10)+(int)(value*durationList.get(4).intValue());
        layoutParams3.height=Utils.dip2px(getActivity(),20);
        heartRateAlarm.setLayoutParams(layoutParams3);
        aerobicExercise.invalidate();
        anaerobicExercise.invalidate();
        cardioPulmonaryExercise.invalidate();
        heartRateAlarm.invalidate();
    }
    // Loads the day containing the given epoch time and leaves selectedDate as it is; initView
    // calls it with the current time. On a null result it leaves summaryList holding whatever it
    // held before showDurations runs.
    private void loadDataByTime(long dateValue)
    {
        if(calendar==null){
            calendar=Calendar.getInstance();
        }
        int year=DateUtil2.getCalendarField(calendar,dateValue, Calendar.YEAR);
        int month=DateUtil2.getCalendarField(calendar,dateValue, Calendar.MONTH);
        int date=DateUtil2.getCalendarField(calendar,dateValue, Calendar.DAY_OF_MONTH);
        // The day as an eight-digit yyyyMMdd number, the key getHeartTimeOfSport takes, while
        // getHeartRateHours takes separate year, month and day fields.
        long reqDate=Long.parseLong(DateUtil2.formatDate(dateValue,"yyyyMMdd"));
        Session session=ZeronerMyApplication.getInstance().getSession();
        // Empties the previous list object before the field is pointed at the new result.
        if(durationList!=null){
            durationList.clear();
        }
        durationList = HeartRateRepository.getInstance().getHeartRateHours(year,month,date, session.getUid() + "", session.getBluetoothDeviceId());
        // A null result means no data for that day: the empty layout replaces the chart and the
        // summary query is skipped.
        if(durationList!=null){
            onRefreshComplete();
            // The summary is derived from the list just read, so it always describes the same day
            // as the chart.
            summaryList=HeartRateRepository.getInstance().getHeartTimeOfSport(reqDate,session.getUid()+"",session.getBluetoothDeviceId(),durationList);
            heartChart.setData(durationList);
        }else{
            showEmptyLayout();
            durationList=new ArrayList<Integer>();
        }
        showDurations(summaryList);
    }

    /**根据时间去读取心率数据库
     * @param dateValue
     */
    private void loadDataByDate(String dateValue){
        // dateValue must be in yyyy-MM-dd form, as selectedDate is stored; it is turned into epoch
        // milliseconds so the same field lookups as the other loaders apply.
        long dateMillis=DateUtil2.parseToMillis(dateValue,"yyyy-MM-dd");
        if(calendar==null){
            calendar=Calendar.getInstance();
        }
        int year=DateUtil2.getCalendarField(calendar,dateMillis, Calendar.YEAR);
        int month=DateUtil2.getCalendarField(calendar,dateMillis, Calendar.MONTH);
        int date=DateUtil2.getCalendarField(calendar,dateMillis, Calendar.DAY_OF_MONTH);
        long reqDate=Long.parseLong(DateUtil2.formatDate(dateMillis,"yyyyMMdd"));
        Session session=ZeronerMyApplication.getInstance().getSession();
        if(durationList!=null){
            durationList.clear();
        }
        durationList = HeartRateRepository.getInstance().getHeartRateHours(year,month,date, session.getUid() + "", session.getBluetoothDeviceId());
        if(durationList!=null){
            onRefreshComplete();
            summaryList=HeartRateRepository.getInstance().getHeartTimeOfSport(reqDate,session.getUid()+"",session.getBluetoothDeviceId(),durationList);
            heartChart.setData(durationList);
            heartChart.invalidate();
        }else{
            showEmptyLayout();
            // Set to null so showDurations falls back to zeros instead of showing the previous
            // day's totals.
            summaryList=null;
            durationList=new ArrayList<Integer>();
        }
        showDurations(summaryList);
    }
    //运动时长信息
    private void showDurations(List<Integer> summaryList){
        // A non-empty list must hold at least five entries. Each entry is minutes split into hours
        // and remainder, so 135 shows as 2 hours 15 minutes, with the unit words from string
        // resources.
        if(summaryList!=null&&summaryList.size()>0){
            aerobicExerciseData.setText(summaryList.get(1) / 60 + " " + getResources().getString(R.string.time_hour_name) + " " + summaryList.get(1) % 60 + " " + getResources().getString(R.string.time_minute_name));
            anaerobicExerciseData.setText(summaryList.get(2) / 60 + " " + getResources().getString(R.string.time_hour_name) + " " + summaryList.get(2) % 60 + " " + getResources().getString(R.string.time_minute_name));
            cardioPulmonaryExerciseData.setText(summaryList.get(3) / 60 + " " + getResources().getString(R.string.time_hour_name) + " " + summaryList.get(3) % 60 + " " + getResources().getString(R.string.time_minute_name));
            heartRateAlarmData.setText(summaryList.get(4) / 60 + " " + getResources().getString(R.string.time_hour_name) + " " + summaryList.get(4) % 60 + " " + getResources().getString(R.string.time_minute_name));
            aerobicExerciseData.invalidate();
            anaerobicExerciseData.invalidate();
            cardioPulmonaryExerciseData.invalidate();
            heartRateAlarmData.invalidate();
            // The scale of 1.75 pixels per minute is added to each bar's 10dp base width.
            setBarWidths(1.75f,summaryList);
        }else{
            aerobicExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " " +"0"+ " " + getResources().getString(R.string.time_minute_name));
            anaerobicExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " " +"0"+ " " + getResources().getString(R.string.time_minute_name));
            cardioPulmonaryExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " " + "0"+ " " + getResources().getString(R.string.time_minute_name));
            heartRateAlarmData.setText("0 " + getResources().getString(R.string.time_hour_name) + " " + "0"+ " " + getResources().getString(R.string.time_minute_name));
            aerobicExerciseData.invalidate();
            anaerobicExerciseData.invalidate();
            cardioPulmonaryExerciseData.invalidate();
            heartRateAlarmData.invalidate();
            // Five zeros so setBarWidths can read indices 1 to 4 and shrink every bar to its 10dp
            // base width.
            List<Integer>  zeroList=new ArrayList<Integer>();
            zeroList.add(0);
            zeroList.add(0);
            zeroList.add(0);
            zeroList.add(0);
            zeroList.add(0);
            setBarWidths(1.75f,zeroList);
            Log.d("comdateValue","refresHeartDatanew: "+null);
        }
    }

    @SuppressWarnings("unchecked")
	private void handleHeartData(INotification note)
    {
        note.getObj().toString();
        // The notification object must be a HashMap whose data_value entry is a yyyyMMdd string;
        // any other object type fails the cast.
        long dateValue=DateUtil2.parseToMillis((String)((HashMap<String,Object>)note.getObj()).get("data_value"),"yyyyMMdd");
        if(calendar==null){
            calendar=Calendar.getInstance();
        }
        String date=DateUtil2.formatDate(dateValue,"yyyyMMdd");
        // Stored in yyyy-MM-dd form so later reloads through loadDataByDate, on resume or on the
        // other RES_PROJECT_PUBLIC types, show this same day.
        selectedDate=DateUtil2.formatDate(dateValue,"yyyy-MM-dd");
        long reqDate=Long.parseLong(date);
        int year=DateUtil2.getCalendarField(calendar,dateValue, Calendar.YEAR);
        int month=DateUtil2.getCalendarField(calendar,dateValue, Calendar.MONTH);
        int date1=DateUtil2.getCalendarField(calendar,dateValue, Calendar.DAY_OF_MONTH);
        Session session=ZeronerMyApplication.getInstance().getSession();
        if(durationList!=null){
            durationList.clear();
        }
        durationList = HeartRateRepository.getInstance().getHeartRateHours(year,month,date1, session.getUid() + "", session.getBluetoothDeviceId());
        if(durationList!=null){
            onRefreshComplete();
            summaryList=HeartRateRepository.getInstance().getHeartTimeOfSport(reqDate,session.getUid()+"",session.getBluetoothDeviceId(),durationList);
            heartChart.setData(durationList);
		}else{
			showEmptyLayout();
            summaryList=null;
            durationList=new ArrayList<Integer>();
        }
        showDurations(summaryList);
    }

    private void onBottomHeartResponse(INotification note)
    {
    }

    /**
     * 开始播放动画
     */
    private void startPulseAnimation() {
        // Scales the empty-state icon from 1x to 1.8x about its centre over one second, repeated
        // 2000 times; each showEmptyLayout call starts it again on heart_td.
        ScaleAnimation mAnimationSet = new ScaleAnimation(1f, 1.8f, 1f, 1.8f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnimationSet.setDuration(1000);
        mAnimationSet.setRepeatCount(2000);
        heart_td.startAnimation(mAnimationSet);
    }

    // Sets the four texts to zero hours and zero minutes without touching the bar widths; initView
    // calls it before the first load.
    private void resetDurationTexts(){
        aerobicExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " 0" + " " + getResources().getString(R.string.time_minute_name));
        anaerobicExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " 0" + " " + getResources().getString(R.string.time_minute_name));
        cardioPulmonaryExerciseData.setText("0 " + getResources().getString(R.string.time_hour_name) + " 0" + " " + getResources().getString(R.string.time_minute_name));
        heartRateAlarmData.setText("0 " + getResources().getString(R.string.time_hour_name) + " 0" + " " + getResources().getString(R.string.time_minute_name));
    }

    // Switches to the chart layout; it and showEmptyLayout each make exactly one of the two
    // layouts visible.
    public void onRefreshComplete(){
        heartLayout.setVisibility(View.VISIBLE);
        heartLayoutNo.setVisibility(View.GONE);
    }

    // Hides the chart layout and shows the empty layout, starting its pulse animation.
    public void showEmptyLayout(){
        heartLayout.setVisibility(View.GONE);
        heartLayoutNo.setVisibility(View.VISIBLE);
        startPulseAnimation();
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    public void showInfoDialog() {
        // Inflated without a parent because the layout becomes the dialog window's whole content
        // below.
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_heart_info, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // The dialog is shown only while the activity is alive and not finishing; the window setup
        // below runs in both cases.
        if(getActivity()!=null&&!getActivity().isFinishing()){
            dialog.show();
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().setContentView(layout);
        ImageButton asdialog_menu_item_close = (ImageButton) layout.findViewById(R.id.btn_off);
        WebView infoWeb = (WebView) layout.findViewById(R.id.info_web);
        WebSettings mWebSettings = infoWeb.getSettings();
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setJavaScriptEnabled(true);
        // A fully transparent WebView background lets the dialog layout show behind the page.
        infoWeb.setBackgroundColor(Color.argb(0, 0, 0,0));
        // Exposes getdata to page scripts under the name djsi, so the bundled page gets its text
        // from this app's string resources in the current locale.
        infoWeb.addJavascriptInterface(new DemoJavaScriptInterface(), "djsi");
        infoWeb.loadUrl("file:///android_asset/html/Heart_information.html");
        infoWeb.setWebChromeClient(new WebChromeClient());
        asdialog_menu_item_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Only notes with these two names reach handNotification.
    @Override
	public String[] listNotificationInterests()
    {
	    return new String[]
        { 
	    		"RES_PROJECT_PUBLIC",
	    		"RES_GET_BOTTOM_HEART"};
	}

    // For RES_PROJECT_PUBLIC, types 1048599 and 1048636 reload selectedDate unconditionally,
    // 1048645 reloads it only when it is not empty, and 1048637 switches to the day carried in the
    // note; all other types are ignored.
    @Override
	public void handNotification(INotification note) 
    {
	    String name = note.getName();
	    if("RES_GET_BOTTOM_HEART".equals(name))
	    {
		    onBottomHeartResponse(note);
	    }
        else if("RES_PROJECT_PUBLIC".equals(name)){
		    switch (note.getType())
            {
            case 1048599:
            case 1048636:
                loadDataByDate(selectedDate);
                break;

            case 1048637:
                handleHeartData(note);
                break;

            case 1048645:
                if(!HeartUtils.isEmptyValue(selectedDate)){
                    loadDataByDate(selectedDate);
                }
                break;

            default:
                break;
            }
		}
	}

    // Order matters: heartChart is looked up before loadDataByTime, which calls setData on it.
    // While Bluetooth is connected, a CMD_PROJECT_PUBLIC note of type 1048644 with value 1 goes
    // out first.
    @Override 
	public void initView(View parentView, Bundle savedInstanceState) 
    {
		if(ZeronerMyApplication.getInstance().getBluetoothState().isConnect()){
			sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048644, 1));
		}
    	resetDurationTexts();
    	// The chart is the view of the heartLayout field, looked up in this pane's own view (not yet
    	// in the activity's tree while the view is being created).
    	heartChart=(HeartChart)parentView.findViewById(R.id.heart_layout);
        loadDataByTime(System.currentTimeMillis());
		String language = Locale.getDefault().getLanguage();
		if(language.contains("iw")){//希伯来
			// INVISIBLE rather than GONE, so the button keeps its space in the layout.
			info.setVisibility(View.INVISIBLE);
		}
        info.setOnClickListener(this);
        // Defaults to today in yyyy-MM-dd form so that onResume and later reloads always have a
        // date to parse.
        if(selectedDate.equals("")||selectedDate==null){
            selectedDate= DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd");
        }
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.info){
			showInfoDialog();
		}
	}

	// Pairs with removeNotifications; both must use the same command name.
	@Override
    public void registNotifications()
    {
        registNotification("CMD_GET_BOTTOM_HEART", new HeartDataCmd());
    }

	@Override
    public void removeNotifications()
    {
        removeNotification("CMD_GET_BOTTOM_HEART");
    }

    // Each return to the fragment rereads the repository for the shown day.
    @Override
    public void onResume() {
        super.onResume();
        loadDataByDate(selectedDate);
    }
    // Object the info page calls as djsi; WebView exposes only the methods marked
    // @JavascriptInterface to script on newer API levels.
    public class DemoJavaScriptInterface {
        DemoJavaScriptInterface() {
        }

        @JavascriptInterface
        public String getdata(String str){
            if(str.equals("title")){
                return getResources().getString(R.string.heart_info_title);
            }else if(str.equals("youyang")){
                return getResources().getString(R.string.heart_info_youyang);
            }else if(str.equals("youyangValue")){
                return getResources().getString(R.string.heart_info_youyangVale);
            }else if(str.equals("wuyang")){
                return getResources().getString(R.string.heart_info_wuyang);
            }else if(str.equals("wuyangValue")){
                return getResources().getString(R.string.heart_info_wuyangValue);
            }else if(str.equals("duanlian")){
                return getResources().getString(R.string.heart_info_duanlian);
            }else if(str.equals("duanlianValue")){
                return getResources().getString(R.string.heart_info_duanlianValue);
            }else if(str.equals("fenzhi")){
                return getResources().getString(R.string.heart_info_fenzhi);
            }else {
                return getResources().getString(R.string.heart_info_fenzhiValue);
            }
        }
    }

}
