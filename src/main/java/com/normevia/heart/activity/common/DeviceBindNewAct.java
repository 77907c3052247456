/*
 * Runs the wristband binding screen, from scanning through to a confirmed bind. A scan starts a
 * one-second Timer and the Bluetooth service. Found devices are deduplicated by address and either
 * queued in blist or, once ten are counted, kept in overflowBands for a separate list screen. Each
 * timer tick, on the main thread, drains the queue into bubbles placed at random free spots in
 * deviceLayout. Tapping a bubble confirms and sends a bind command, and the bind-success
 * notification finishes the activity. The timer field is shared by scanning, binding and
 * destruction, and queued bubble posts check it so they are dropped once it is cancelled.
 */
package com.normevia.heart.activity.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.AlarmModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.command.UpdatePelmenexProxy;
import com.normevia.heart.service.BluetoothService;
import com.normevia.heart.task.Task;
import com.normevia.heart.task.Task.TaskListener;
import com.normevia.heart.ui.CircleWaveView;
import com.normevia.heart.ui.LoadingDialog;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_device_bind_new)
public class DeviceBindNewAct extends PELMENEXBaseAct implements OnClickListener {
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.circleWaveView)
    private CircleWaveView circleWaveView;
    @EWidget(id = R.id.imageView1)
    private ImageView searchButton;
    @EWidget(id = R.id.centerTextView)
    private TextView centerTextView;
    @EWidget(id = R.id.progressLayout)
    private RelativeLayout progressLayout;
    @EWidget(id = R.id.progressImageView)
    private ImageView progressImageView;
    @EWidget(id = R.id.layout)
    private AbsoluteLayout deviceLayout;

    @EWidget(id = com.normevia.heart.R.id.tvRight)
    private TextView rightTextView;
    

    private ConfirmDialog confirmDialog;
    private LoadingDialog loadingDialog;

	private boolean isStartService = false;
    /**
     * Reset to 120dp in pixels by addDeviceView before randomPosition and isPositionFree read it,
     * so the initial 150 is not used for placement.
     */
    public int bubbleSize = 150;
    //是否正在添加图标
    private boolean isAdding = false;
    /**
     * Replaced by startScan and nulled by cancelScanTimers; bubble posts compare the timer they
     * captured against this field and return if they differ.
     */
    private Timer timer = null;
    private TimerTask task = null;
	/***设备的id集合 */
	private ArrayList<String>devicIds;
	
	/**
	 * 正在添加的手环
	 */
	private WristBand bean = null;
	
	/***超过显示范围的设备 */
	private ArrayList<WristBand> overflowBands;
	
	/**
	 * Devices waiting for a bubble, in arrival order; counted together with shown bubbles against
	 * the cap of ten.
	 */
	private LinkedList<WristBand>blist;

	/**
	 * Pushes one type 1048583 notification per stored alarm of the session's device. With none
	 * stored, it sends seven entries with ids 0 to 6 and all other fields 0. It then sends one
	 * type 1048582 notification with the sedentary settings, all 0 when none are stored. The map
	 * keys are read by the receiver exactly as spelled.
	 */
	private void sendStoredAlarms() {
        Session session = ZeronerMyApplication.getInstance().getSession();

        ArrayList<AlarmModel> alarms = SettingsStore.getAlarms(this,
                session.getBluetoothDeviceId());

        if (null == alarms || alarms.size() == 0) {
            for (int i = 0; i < 7; i++) {

                Map<String, Object> p = new HashMap<String, Object>();
                p.put("alermId", i);
                p.put("alerm_week_day", 0);
                p.put("ALERM_HOUR", 0);
                p.put("ALERM_MINUE", 0);
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName, 1048583, p));
            }

        } else {
            for (int i = 0; null != alarms && i < alarms.size(); i++) {
                AlarmModel model = alarms.get(i);
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("alermId", model.getAlarmId());
                p.put("alerm_week_day", model.getWeek());
                p.put("ALERM_HOUR", model.getHour());
                p.put("ALERM_MINUE", model.getMinute());
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName, 1048583, p));

            }
        }

        AlarmModel sedentaryAlarm = SettingsStore.getSedentaryAlarm(this,
                session.getBluetoothDeviceId());
        if (null == sedentaryAlarm) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("alerm_week_day", 0);
            p.put("START_HOUR", 0);
            p.put("END_HOUR", 0);
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    mediatorName, 1048582, p));
        } else {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("alerm_week_day", sedentaryAlarm.getWeek());
            p.put("START_HOUR", sedentaryAlarm.getStartHour());
            p.put("END_HOUR", sedentaryAlarm.getEndHour());
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    mediatorName, 1048582, p));
        }
	}
	
	/**
	 * 添加设备的方法
	 */
	private void addDeviceView(WristBand bean){
    	if(bean==null)
    		return;
    	LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ui_imageview, null);
    	layout.bringToFront();
    	ImageView deviceView = ((ImageView)layout.findViewById(R.id.imageView)); 
    	deviceView.bringToFront();
    	
    	// The tag carries the band, so the click listener gets it back from the tapped view
    	// instead of from the shared bean field.
    	layout.setTag(bean);
    	
    	TextView tv = (TextView) layout.findViewById(R.id.tvBluetoothDeviceName);
    	tv.setText(HeartUtils.defaultIfEmpty(bean.getName(), getResources().getString(R.string.unknow)));
    	
    	// The view box is 70% of the size used for placement checks. For example, 120dp at density
    	// 2 is 240px, giving a 168px square whose free spot was tested as 240px.
    	bubbleSize = DensityUtils.dpToPx(this, 120.0F);
    	int[] position = randomPosition();//每次随机一个位置坐标
    	
    	LayoutParams params = new LayoutParams((int) (bubbleSize * 0.7), (int) (bubbleSize * 0.7),  position[0], position[1]);
    	layout.setLayoutParams(params);

    	layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WristBand b = (WristBand)v.getTag();
				if(b!=null)
					showBindDialog(b);
			}
		});

    	// Starts the frame animation of the icon when its drawable is present.
    	AnimationDrawable bleAniamtion = (AnimationDrawable)deviceView.getDrawable();
    	if(bleAniamtion!=null)
    	bleAniamtion.start();
    	deviceLayout.addView(layout);
    	// Re-enables draining by the timer tick now that the view is in the layout.
    	isAdding = false;
	}

    /**
     * 更新手环版本结束返回
     *
     * @param notification
     */
    private void handleUpdateResult(INotification notification) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        HashMap<String, Object> obj = (HashMap<String, Object>) notification
                .getObj();
        Boolean res = (Boolean) obj.get("SUCCESS");
        if (res) {
            showToast(R.string.update_success);
        }
        finish();

    }
	
	/**
     * 判断坐标点的区域是否占用
     *
     * @return 返回false的时候,说明位置已经被占有
     */
    private boolean isPositionFree(int x, int y, Rect outRect) {
        boolean result = false;

        // 循环里面判断 布局里面的所有View
        for (int i = 0; i < deviceLayout.getChildCount(); i++) {

            View childAt = deviceLayout.getChildAt(i);
            Rect rect = new Rect();
            if (null == childAt)
                continue;
            childAt.getHitRect(rect);
            if (Rect.intersects(rect, new Rect(x, y, x
                            + bubbleSize, y + bubbleSize))) {
                Logs.logPint("坐标点---->" + childAt.getTag().toString(), ",tempRect:" + rect.toString() +
                		",outRect:" + outRect.toString() );
                return result;
            }
        }
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	fullScreen = true;
    	super.onCreate(savedInstanceState);
    }

	@Override
	public void handleException(SoftException arg0) {
		if(null != loadingDialog && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
		finish();
	}

	@Override
	public void initView(View arg0, Bundle arg1) {
		// Idle state first sets the search button's tag to false, which onClick reads as "not
		// scanning".
		showIdleState();

        backButton.setOnClickListener(this);
        titleView.setText(R.string.device_bind_title);
        // The collections must exist before checkBluetoothAndScan, because stopScan and
        // onDeviceFound use them without null checks.
        overflowBands = new ArrayList<>();
        devicIds = new ArrayList<>();
        blist = new LinkedList<>();

        // Marks the session as binding; onDestroy sets it back to false.
        ZeronerMyApplication.getInstance().getSession().setRunBind(true);
        //设置添加线程池的数量
        Task.setPoolSize(1);

        checkBluetoothAndScan();

	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{"RES_UPDATE_PELMENEX", "RES_PROJECT_PUBLIC"};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBack:
			stopScan();
			PrefUtil.putValue(DeviceBindNewAct.this, "bindSucc", false);
			finish();
			break;
			
		case R.id.imageView1://开始扫描按钮
			if (ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
				if (((Boolean)v.getTag())) {
					stopScan();
				} else {//如果现在是停止扫描按钮图标,则变为开始扫描按钮图标
					startScan();
				}
			} else {
				showEnableBluetoothTip();
			}
			break;
			
		case R.id.tvRight://超过设备显示范围的按钮
			openDeviceList();
			break;

		default:
			break;
		}
	}
    
	/**
	 * 打开列表
	 */
	private void openDeviceList(){
		Intent it = new Intent(this,DeviceBindListAct.class);
		// Only the overflow devices are passed; bubbles already on screen are not in this list.
		it.putExtra("list", overflowBands);
		startActivity(it);
	}

	@Override
	public void handNotification(final INotification notification) {
		if ("RES_UPDATE_PELMENEX".equals(notification.getName())) {
            handleUpdateResult(notification);
        }
		else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
			switch (notification.getType()) {
            // Type 1048596 carries one found device.
            case 1048596:// 扫描设备成功监听
            	
            	onDeviceFound(notification);
            	
                break;

            case 1048599:// 绑定成功
            	// The delayed runnable runs on the main looper and is not tied to the activity, so
            	// the alarms are still sent after onBindSuccess finishes the screen.
            	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        			@Override
        			public void run() {
        				sendStoredAlarms();
        			}
        		}, 3000);
        		
    			onBindSuccess(notification);
    			Intent intent = new Intent();
    			//2.声明意图
    			intent.setAction("com.hinteen.time.broadcast");
    			//4.发送广播
    			sendBroadcast(intent);
                break;

            default:
                break;
        }
		}
		
	}

	@Override
	public void registNotifications() {
		registNotification("CMD_UPDATE_PELMENEX", new UpdatePelmenexProxy());
		
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_UPDATE_PELMENEX");
	}  
	
	/**
	 * 当扫描到设备的处理
	 */
	private void onDeviceFound(INotification notification){
		
		
		if(notification.getObj()==null||!(notification.getObj() instanceof WristBand))
			return;
		
		WristBand bean = (WristBand) notification.getObj();
		//如果设备id已统计,直接返回
		if(devicIds.contains(bean.getAddress()))
			return;
		// The cap of 10 counts shown bubbles plus queued ones, so a burst of results cannot push
		// past it. Every counted device has its address recorded.
		if(deviceLayout.getChildCount() + blist.size() >=10){//添加的设备达到10个
			overflowBands.add(bean);
			devicIds.add(bean.getAddress());
			if(rightTextView.getVisibility()!=View.VISIBLE){
				rightTextView.setText(R.string.more_device);
				rightTextView.setVisibility(View.VISIBLE);
				rightTextView.setOnClickListener(this);
			}
		}
		else{//添加的设备小于10个,放入待添加列表
			blist.add(bean);
			devicIds.add(bean.getAddress());
		}
	}
	
	/**
	 * 从列表中添加设备
	 */
	private void addPendingBands() {

		int offSet = 0;
		final Timer owner = timer;
		while (null != (bean = blist.poll())) {
			// The loop reuses the bean field, so a final local is needed to keep each runnable on
			// its own band.
			final WristBand bb = bean;
			new Task() {

				@Override
				public Object doInBackground(Task task, Object arg1) {

					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (owner == null || owner != timer)
								return;
							isAdding = true;
							addDeviceView(bb);
						}
					});
					return task.getResult();
				}
			}.setListener(new TaskListener() {

				@Override
				public void onComplete(Task task, Object result) {

				}
			}).setDelay(offSet++).execute();
			
		}
	}
	
	/**
	 * One dialog is reused, and its title and sure listener are replaced on every call. Confirming
	 * stops the scan timers so no more bubbles appear, switches to the binding view, and sends
	 * type 1048597 with the band's address and name.
	 */
	private void showBindDialog(final WristBand b){
    	if(confirmDialog==null)
    		confirmDialog = new ConfirmDialog(this);
    	confirmDialog.setTitleTail(getResources().getString(R.string.bind_device_by_address,
                HeartUtils.defaultIfEmpty(b.getName(), getResources().getString(R.string.unknow))));

    	confirmDialog.setSureClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                cancelScanTimers();
				showBindingState();
                startProgressAnimation();
                centerTextView.setVisibility(View.VISIBLE);
                centerTextView.setText(R.string.binding_device);
                Map<String, Object> p = new HashMap<String, Object>();
    			p.put("device_id", b.getAddress());
    			p.put("device_name", b.getName());
  
    			sendNotification(new Notification(
    					"CMD_PROJECT_PUBLIC", mediatorName,
    					1048597, p));
    			confirmDialog.dismiss();
			}
		});
    	// Showing a dialog on a finishing activity is skipped, since its window may already be
    	// gone.
    	if (!isFinishing()) {
    		confirmDialog.show();
		}
    	
    }
	
	/**
	 * Marks the progress layout with tag true, stops the rotation, stores isbind as true and
	 * closes the screen.
	 */
	private void onBindSuccess(INotification notification) {
        centerTextView.setVisibility(View.VISIBLE);
        centerTextView.setText(R.string.bind_success);
        showToast(R.string.bind_success);
        progressLayout.setTag(true);
        progressImageView.clearAnimation();
        
        PrefUtil.putValue(DeviceBindNewAct.this, "isbind", true);
        
		finish();
	}
	
	/**
	 * 显示等待绑定的界面
	 */
	private void showBindingState() {
		// Hides the search UI and bubbles in favour of the rotating progress view; the progress
		// layout's tag starts false until the bind succeeds.
		searchButton.setVisibility(View.GONE);
		deviceLayout.setVisibility(View.GONE);
        circleWaveView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setOnClickListener(this);
        progressLayout.setTag(false);
	}
	
	/**
	 * 显示初始的搜索界面
	 */
	private void showIdleState(){
		searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);
        searchButton.setTag(false);
        circleWaveView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示扫描设备的效果
	 */
	private void showCircleWave() {
		circleWaveView.setVisibility(View.VISIBLE);

	}

	/**
	 * 开始扫描服务
	 */
	private void startBluetoothService() {
		// The service is started only if it is not already running. From API 26 the foreground
		// variant is used, because plain background service starts are restricted there.
		if (!HeartUtils.isBluetoothServiceRunning(this)) {
			Intent i = new Intent(this, BluetoothService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(i);
			} else {
				startService(i);
			}
		}
	}

    private void startProgressAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.anim_rotate2);
        if (rotate != null) {
			progressImageView.startAnimation(rotate);
		}
    }

    /**
     * Nulling the fields matters as much as cancelling them: the timer tick and bubble posts test
     * for null or identity to stop. Exceptions are only printed.
     */
    private void cancelScanTimers() {
        try {
            if (null != timer) {
                timer.cancel();
                timer = null;
            }

            if (null != task) {
                task.cancel();
                task = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Draws random top-left points inside the visible size of deviceLayout. Points where the
	 * bubble would cross the right or bottom edge are redrawn without counting; for example, with
	 * maxX 1080 and bubbleSize 240, only x from 0 to 840 passes. Points that overlap a child are
	 * counted, and after 21 such tries the last point is returned even though it overlaps.
	 */
	private int[] randomPosition(){
		int[] position = new int[2];
		
	    Rect outRect = new Rect(); 
	    deviceLayout.getGlobalVisibleRect(outRect);
		int maxX, maxY;
		maxX = Math.abs(outRect.right - outRect.left);
		maxY = Math.abs(outRect.bottom - outRect.top);
		
		Logs.logPint("坐标点---->1", "maxX:" + maxX + ",maxY:" + maxY);

		int findFreePositionCount = 0;
		while (findFreePositionCount <= 20) {
            position[0] = new Random().nextInt(maxX);
            position[1] = new Random().nextInt(maxY);
            Rect outRect_2 = new Rect(); 
            centerTextView.getGlobalVisibleRect(outRect_2);
            
            if (position[0] + bubbleSize > maxX || position[1] + bubbleSize > maxY) {
                continue;
            } else if (!isPositionFree(position[0], position[1], outRect_2)) {
                findFreePositionCount++;
                continue;
            }
            Logs.logPint("坐标点---->2", "x:" + position[0] + ",y:" + position[1]
            		);

            break;
        }
		return position;
	}

	private void checkBluetoothAndScan() {
		if (!ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
			showTipDialog(getResources().getString(R.string.open_bluetooth_device),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						    getDialogHelper().dismiss();
						    // startActivity returns without waiting for the user's answer, so the
						    // scan starts here only if the adapter already reports enabled.
						    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                    startActivity(enableBluetooth);

		                    if (ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
								startScan();
							}
						}
					});
		} else {
			startScan();
		}
	}
	
	
	/**
	 * Cancels any earlier timer and task and schedules a new tick every 1000ms from now. The tick
	 * posts to the main thread and drains blist only when no add is in progress and the timer
	 * still exists. The service is started at most once per activity. Bubbles are cleared, but
	 * devicIds is kept, so devices seen earlier in this scan session are not shown again until
	 * stopScan clears it.
	 */
	private void startScan(){
		
		//如果定时器计时还未停止,则停掉,然后再启动
		if (timer == null)
			timer = new Timer();
		else {
			timer.cancel();
			timer = null;
			timer = new Timer();
		}
		
		if (task != null) {
			task.cancel();
			task =null;
		}
		task = new TimerTask() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if(!isAdding && timer != null)
							addPendingBands();
					}
				});
			}
		};
		timer.schedule(task, 0, 1000);
		if (!isStartService) {
			isStartService = true;
			startBluetoothService();
		}
		for (int i = 0; i < deviceLayout.getChildCount(); i++) {
			
			View childed = deviceLayout.getChildAt(i);
			if (!(childed instanceof ImageView))
				continue;
			Animation aa = ((ImageView) childed).getAnimation();
			if(null != aa) {
            	aa.cancel();
            }
			
		}
		circleWaveView.setVisibility(View.VISIBLE);
		deviceLayout.removeAllViews();
		centerTextView.setVisibility(View.VISIBLE);
		centerTextView.setText(R.string.searching);
		// Tag true makes the next tap on the search button stop the scan.
		searchButton.setTag(true);
		showCircleWave();
		
		// Looper.myLooper is the main looper here, since startScan is called from UI callbacks;
		// the scan command goes out one second later.
		new Handler(Looper.myLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 
						1048576, null));
			}
		}, 1000);
	}
	
	/**
	 * Stops the timers first so queued bubble posts are discarded. It then clears all three
	 * collections so the same devices count as new on the next scan. 200ms later it sends types
	 * 1048612 and 1048616.
	 */
	private void stopScan(){


        cancelScanTimers();

		searchButton.setTag(false);
        circleWaveView.setVisibility(View.INVISIBLE);
        centerTextView.setVisibility(View.VISIBLE);
        centerTextView.setText(R.string.search);
        deviceLayout.removeAllViews();

        //手环集合清空
        overflowBands.clear();
        devicIds.clear();
        blist.clear();


        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName, 1048612, null));
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName, 1048616, null));
            }
        }, 200);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != confirmDialog && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
        ZeronerMyApplication.getInstance().getSession().setRunBind(false);
        PrefUtil.putValue(DeviceBindNewAct.this, "from_where", 214375);
        //移除计时任务
        cancelScanTimers();
	}
	

}
