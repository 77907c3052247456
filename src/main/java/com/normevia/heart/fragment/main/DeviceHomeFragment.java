/*
 * Android fragment that shows the bound band's state (connection icon, name, last sync time,
 * firmware version, battery level and bar, drink-reminder switch) and offers rows that open
 * settings, targets, the mirror or camera, the stored-band list and the unbind flow. Its data
 * arrives as "RES_PROJECT_PUBLIC" notifications in handNotification. That method first recolours
 * the connection widgets from the "isbind" preference and the app's Bluetooth connect flag, then
 * updates fields according to the notification type. Requests go out as "CMD_PROJECT_PUBLIC"
 * notifications from onResume, refreshDrinkState and the unbind confirmation. State is shared
 * through the application session, PrefUtil keys ("isbind", "power", "deviceVersion",
 * "LastSyncTime", "from_where") and the per-device "DRINK" entry in SettingsStore.
 */
package com.normevia.heart.fragment.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.CameraAct;
import com.normevia.heart.activity.common.DFUAct;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.MirrorActivity;
import com.normevia.heart.activity.common.SettingAct;
import com.normevia.heart.activity.common.TargetSetting;
import com.normevia.heart.adapter.TargetSettingAdapter;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.AppManager;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.Power;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.controller.net.bitmap.FinalBitmap;
import org.belveto.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * The layout comes from the ELayout annotation, and each EWidget field names the view id it stands
 * for in that layout.
 */
@ELayout(Layout = R.layout.fragment_device)
public class DeviceHomeFragment extends PELMENEXBaseFragment implements OnClickListener,
        TargetSettingAdapter.OnItemClickListener {

    /**
     * Set at the start of every handNotification call: true only when the band is both connected
     * and marked bound, otherwise false. refreshDeviceInfo and the 1048594 case read it. It starts
     * as true until the first notification arrives.
     */
    public Boolean isBound = true;
    public String displayText = "";
    /**
     * Created in initView together with displayConfig, and both stay null before that;
     * refreshDeviceInfo uses them whenever the session has an image path.
     */
    private FinalBitmap bitmapLoader;
    private BitmapDisplayConfig displayConfig = null;

    @EWidget(id = R.id.device_head)
    private ImageView deviceHead;

    /**
     * Width is set in pixels from the stored power value in handNotification, with a minimum of 1.
     */
    @EWidget(id = R.id.tv_blength)
    private TextView batteryBar;
    @EWidget(id = R.id.color1)
    private TextView color1;
    @EWidget(id = R.id.color2)
    private TextView color2;
    @EWidget(id = R.id.color3)
    private TextView color3;
    @EWidget(id = R.id.color4)
    private TextView color4;

    @EWidget(id = R.id.device_tip)
    private TextView deviceTip;
    @EWidget(id = R.id.connect_state)
    private ImageView state_image;
    @EWidget(id = R.id.device_name)
    private TextView device_name;
    @EWidget(id = R.id.device_time)
    private TextView device_time;
    @EWidget(id = R.id.device_version)
    private TextView device_version;
    @EWidget(id = R.id.App_version)
    private TextView App_version;
    @EWidget(id = R.id.device_battery)
    private TextView battery;
    @EWidget(id = R.id.device_setting)
    private RelativeLayout device_setting;
    @EWidget(id = R.id.target_setting)
    private RelativeLayout target_setting;
    @EWidget(id = R.id.smart_camera)
    private RelativeLayout smart_camera;

    @EWidget(id = R.id.tv_new_bind)
    private TextView tv_new_bind;
    @EWidget(id = R.id.device_info)
    private LinearLayout device_info;
    private List<TbV3BraceletDeviceModel> deviceModels;
    @EWidget(id = R.id.drinkCheckBox)
    private TextView drinkCheckBox;

    private LinearLayout headerLayout;
    /**
     * Cleared after DFUAct is launched once, so later firmware checks on this fragment instance do
     * not open it again.
     */
    boolean showDfuPrompt = true;
    /**
     * Created lazily by getLoadingDialog and reused for every unbind confirmation.
     */
    private ConfirmDialog loadingDialog;

    /**
     * handNotification calls this with R.color.edittext_new when the band is connected and bound,
     * and with R.color.gray_device in every other state.
     */
    private void setColorTextsColor(int color) {
        color1.setTextColor(color);
        color2.setTextColor(color);
        color3.setTextColor(color);
        color4.setTextColor(color);
    }

    /**
     * The view's tag must already hold the current Boolean switch state, which refreshDrinkState
     * sets; unboxing a null tag would throw. For example, with a tag of true, false is stored
     * under this device's "DRINK" key, the off drawable is shown and the tag becomes false.
     */
    private void toggleDrink(View view) {

        Session session = ZeronerMyApplication.getInstance().getSession();

        Boolean checked = (Boolean) view.getTag();

        if (view.getId() == R.id.drinkCheckBox) {
            SettingsStore.putSettingValue(getActivity(),
                    session.getBluetoothDeviceId(), "DRINK",
                    Boolean.valueOf(!checked));

            // The value is read back from the store rather than using !checked, so the drawable
            // matches what a later refreshDrinkState will read (default true when nothing is
            // stored).
            boolean b = SettingsStore.getSettingBoolean(getActivity(),
                    session.getBluetoothDeviceId(), "DRINK",
                    true);
            if (b) {
                drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_on1);
            } else {
                drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_off1);
            }
        }
        // The tag flips even when the id check above fails, so tag and stored value stay in step
        // only for drinkCheckBox.
        view.setTag(!checked);
    }

    /**
     * Changes the existing LayoutParams and sets them again so the new pixel width is applied.
     */
    private void setViewWidth(TextView view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    // 从服务器获取更新信息
    private void checkFirmwareUpdate(INotification notification) {
        // The notification object is cast to BluetoothDeviceModel and may be null. The server
        // check still runs on a new thread, but only when the network is connected. The DFU prompt
        // below runs on the calling thread and is skipped for a null device.
        final BluetoothDeviceModel device = (BluetoothDeviceModel) notification
                .getObj();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ServerSyncUtil.isNetworkConnected(ZeronerMyApplication.getInstance())) {
                    ServerSyncUtil.checkFirmware(ZeronerMyApplication.getInstance().getSession(), device);
                }
            }
        }).start();

        if (device != null) {
            // DFUAct opens only for model "I5+5" with the "sdk_version" preference equal to 2, and
            // only while showDfuPrompt is still true.
            if (device.getDeviceModel().equals("I5+5") && PrefUtil.getSetting(ZeronerMyApplication.getInstance().getApplicationContext(),
                    "sdk_version", 0) == 2 && showDfuPrompt) {
                Intent intent = new Intent(getActivity(), DFUAct.class);
                startActivity(intent);
                showDfuPrompt = false;
            }
        }
    }

    /**
     * 刷新设备相关信息，如：设备头像.同步时间
     */
    private void refreshDeviceInfo() {
        // 设置头像
        Session session = ZeronerMyApplication.getInstance().getSession();
        // A null or empty image path shows the default circle drawable. Otherwise FinalBitmap
        // loads the path with the 200×200 config built in initView.
        if (session.getDeviceImagePath() == null || session.getDeviceImagePath().equals("")) {
            deviceHead.setImageResource(R.drawable.device_big_circle);
        } else {
            bitmapLoader.display(deviceHead,
                    HeartUtils.defaultIfEmpty(session.getDeviceImagePath(), ""), displayConfig);
        }

        // When the session name equals R.string.unknow, the tip replaces the info block. The name
        // must not be null, because equals is called on it.
        if (session.getBluetoothDeviceName().equals(getResources().getString(R.string.unknow))) {
            deviceTip.setVisibility(View.VISIBLE);
            device_info.setVisibility(View.GONE);
        } else {
            deviceTip.setVisibility(View.GONE);
            device_info.setVisibility(View.VISIBLE);
        }

        // Only in the bound-and-connected state is the stored "LastSyncTime" appended after a
        // space. An empty value, or any other state, shows the label alone.
        if (isBound) {
            // 设置最后同步时间
            String lastSyncTime = PrefUtil.getSetting(ZeronerMyApplication
                    .getInstance().getApplicationContext(), "LastSyncTime", "");
            if (!lastSyncTime.equals("")) {
                device_time.setText(getResources().getString(
                        R.string.synchronization_time_1)
                        + " " + lastSyncTime);
            } else {
                device_time.setText(getResources().getString(
                        R.string.synchronization_time_1));
            }
        } else {
            device_time.setText(getResources().getString(
                    R.string.synchronization_time_1));
        }
    }

    /**
     * If the band is connected, this sends command type 1048618 under this fragment's mediatorName
     * before reading the switch state. The Boolean stored in the tag is what toggleDrink later
     * negates.
     */
    private void refreshDrinkState() {
        Session session = ZeronerMyApplication.getInstance().getSession();
        if (ZeronerMyApplication.getInstance().getBluetoothState()
                .isConnect()) {
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    this.mediatorName, 1048618,
                    null));
        }
        boolean b = SettingsStore.getSettingBoolean(getActivity(),
                session.getBluetoothDeviceId(), "DRINK",
                true);
        if (b) {
            drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_on1);
        } else {
            drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_off1);
        }
        drinkCheckBox.setTag(b);
    }

    private void resetSyncState() {
    }

    /**
     * Labels the app's versionName from the package manager. A NameNotFoundException is only
     * printed, and the label keeps its previous text.
     */
    private void showAppVersion() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            App_version.setText(getString(R.string.app_version_title) + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick2(View view, int position) {
    }

    /**
     * 目标设置
     */
    public void onRefreshComplete() {
        // Called from onClick for the target_setting row, and opens TargetSetting.
        startActivity(new Intent(getActivity(), TargetSetting.class));
    }

    /**
     * 打开镜子
     */
    public void openMirror() {
        // The mirror activity starts in a new task, and AppManager.finishActivities runs only
        // after the start has been requested. Any exception from either step is printed and
        // swallowed.
        try {
            Intent intent = new Intent(getActivity(), MirrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            AppManager.getInstance().finishActivities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two phases. The first runs for every delivered notification and picks one of three
     * looks: connected and bound, bound but disconnected, or unbound, which shows "add device". It
     * also sets isBound. The second phase handles RES_PROJECT_PUBLIC types only when the band is
     * connected and bound. When isBound is false, the else-if at the end reduces to !isBound and
     * simply refreshes device info.
     */
    @Override
    public void handNotification(INotification notification) {
        boolean isBind = PrefUtil.getSetting(
                ZeronerMyApplication.getInstance(), "isbind", false);
        boolean choose_device = ZeronerMyApplication.getInstance()
                .getBluetoothState().isConnect();

        if (choose_device == true && isBind == true) {
            // 设备选中该设备绑定成功将“解除当前绑定”设置为“解除绑定”
            state_image.setImageResource(R.drawable.home_img_connection);
            tv_new_bind.setText(R.string.unbind_device);
            setColorTextsColor(getResources().getColor(R.color.edittext_new));
            isBound = true;
        } else if (ZeronerMyApplication.getInstance().getBluetoothState()
                .isConnect() == false
                && isBind == true) {
            // 已绑定但未连接
            state_image.setImageResource(R.drawable.home_img_disconnect);
            tv_new_bind.setText(R.string.unbind_device);
            setColorTextsColor(getResources().getColor(
                    R.color.gray_device));
            isBound = false;
        } else {
            // 设备未选中->添加新设备
            state_image.setImageResource(R.drawable.home_img_disconnect);
            tv_new_bind.setText(R.string.add_device);
            setColorTextsColor(getResources().getColor(
                    R.color.gray_device));
            isBound = false;
        }

        // In this branch the connection and bind checks match the first branch above, so isBound
        // was just set to true.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())
                && ZeronerMyApplication.getInstance().getBluetoothState()
                .isConnect() && isBind == true) {
            refreshDeviceInfo();

            switch (notification.getType()) {
                case 1048594:
                    // 绑定.同步.及时更新蓝牙连接设备的状态
                    Session session = ZeronerMyApplication.getInstance()
                            .getSession();
                    // Looks up the stored band by the session's uid and device id. The result must
                    // not be null here, because its version is read below.
                    TbV3BraceletDeviceModel tbDevice = BraceletDeviceDao
                            .getInstance().findDevice(
                                    String.valueOf(session.getUid()),
                                    session.getBluetoothDeviceId());

                    resetSyncState();

                    if (isBound) {
                        device_name.setText(session
                                .getBluetoothDeviceName());

                        // The version is written to the "deviceVersion" preference and then read
                        // back for display, so case 1048599 can redraw the same text later without
                        // the device record.
                        PrefUtil.putSetting(getActivity(), "deviceVersion",
                                tbDevice.getBluetoothDeviceVersion());
                        device_version
                                .setText(getResources().getString(
                                        R.string.pelmenex_version)
                                        + ": "
                                        + PrefUtil.getSetting(getActivity(),
                                        "deviceVersion", ""));
                    }

                    // 去后台检查更新固件
                    if (ServerSyncUtil.isNetworkConnected(ZeronerMyApplication
                            .getInstance())) {
                        // The network is checked here and again inside checkFirmwareUpdate's
                        // thread; the DFU prompt in that method runs only when this outer check
                        // passes.
                        checkFirmwareUpdate(notification);
                    }
                    break;
                case 1048640:
                    // The instanceof test already rejects null, so the inner null check never
                    // fails once it is reached.
                    if (notification.getObj() instanceof Power) {
                        //保存电量
                        if (notification.getObj() != null) {
                            Power power = (Power) notification.getObj();
                            // The Power key code is stored as "power" and then read back. Both the
                            // percentage text and the bar come from the stored value.
                            PrefUtil.putSetting(getActivity(), "power", power.getKeyCode());
                            battery.setText(PrefUtil.getSetting(getActivity(), "power", 0) + "%");
                            //设置电量条
                            int length = DensityUtils.dpToPx(getActivity(), PrefUtil.getSetting(getActivity(), "power", 0)) / 7;
                            // Keeps the width at least 1 px. For example, a power of 3 at density
                            // 2 gives 6 / 7 = 0, which is raised to 1.
                            if (length > 1) {
                                setViewWidth(batteryBar, length);
                            } else {
                                setViewWidth(batteryBar, 1);
                            }
                        }
                    }

                    break;
                // Redraws the battery text, bar and version text only from preferences saved
                // earlier, so it needs no notification payload.
                case 1048599:
                    battery.setText(PrefUtil.getSetting(getActivity(), "power", 0) + "%");
                    //设置电量条
                    int length1 = DensityUtils.dpToPx(getActivity(), PrefUtil.getSetting(getActivity(), "power", 0)) / 7;
                    if (length1 > 1) {
                        setViewWidth(batteryBar, length1);
                    } else {
                        setViewWidth(batteryBar, 1);
                    }

                    device_version.setText(getResources().getString(
                            R.string.pelmenex_version)
                            + ": "
                            + PrefUtil.getSetting(getActivity(),
                            "deviceVersion", ""));
                    break;
            }
        } else if ((!isBound && isBind == true)
                || (!isBound && !isBind)) {

            refreshDeviceInfo();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // RES_PROJECT_PUBLIC is the only name subscribed, and handNotification's second phase
        // checks for it again.
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        // 设备
        Session session = ZeronerMyApplication.getInstance().getSession();

        // With no band id in the session, the tip replaces the info block. The icon and the "add
        // device" text below stay until the first notification recolours them.
        if (session.getBluetoothDeviceId() == null
                || session.getBluetoothDeviceId().equals("")) {
            deviceTip.setVisibility(View.VISIBLE);
            device_info.setVisibility(View.GONE);
        }
        device_name.setText(session.getBluetoothDeviceName());
        state_image.setImageResource(R.drawable.home_img_disconnect);
        tv_new_bind.setText(R.string.add_device);

        device_setting.setOnClickListener(this);
        target_setting.setOnClickListener(this);
        smart_camera.setOnClickListener(this);
        // A long press opens the camera with filters (CameraAct) instead of the mirror.
        smart_camera.setOnLongClickListener(row -> { startActivity(new Intent(getActivity(), CameraAct.class)); return true; });
        tv_new_bind.setOnClickListener(this);
        device_info.setOnClickListener(this);

        deviceModels = new ArrayList<>();

        drinkCheckBox.setOnClickListener(this);


        // The display config requests 200×200 bitmaps with a corner radius of 200 px for the
        // device head image.
        bitmapLoader = FinalBitmap.create(getActivity());

        displayConfig = bitmapLoader.loadDefautConfig();
        displayConfig.setBitmapHeight(200);
        displayConfig.setBitmapWidth(200);
        displayConfig.setCornerPx(200);
        headerLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.ui_error, null)
                .findViewById(R.id.header_childone);

        showAppVersion();

        // 连续点击头像9次（5秒内）切换测试模式
        deviceHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The modulo and increment keep clickCount cycling through 1..9, so every ninth
                // tap reaches the check below.
                clickCount = clickCount % 9;
                clickCount++;

                final long d = System.currentTimeMillis();

                if (clickCount == 9) {
                    // lastClickTime is recorded only on a ninth tap. The test mode therefore
                    // toggles when a ninth tap comes less than 5000 ms after the previous ninth
                    // tap. The first run of nine only stores the time, since lastClickTime starts
                    // at 0.
                    if (lastClickTime > (d - 5000)) {
                        boolean enabled = ZeronerMyApplication.getInstance().isBindEnabled();
                        // Flips the application's bind-enabled flag. The toast reports the new
                        // state, chosen from the old value.
                        ZeronerMyApplication.getInstance().setBindEnabled(!enabled);

                        String tag = enabled ? "close test model" : "open test model";

                        showToast("" + tag);
                    }
                    lastClickTime = d;
                }
            }
        });
    }

    /**
     * Used only by the device-head tap counter, across calls of its listener.
     */
    long lastClickTime = 0;
    int clickCount = 0;
    boolean isLoaded = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_setting:
                changeView(SettingAct.class);
                break;
            case R.id.drinkCheckBox:
                // The drink switch changes only when checkDeviceReady passes. Otherwise a toast
                // asks the user to connect again, and the stored value and tag stay untouched.
                if (!checkDeviceReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                toggleDrink(v);
                break;
            case R.id.target_setting:
                onRefreshComplete();
                break;
            case R.id.smart_camera:
                openMirror();
                break;
            case R.id.tv_new_bind:
                showBindDialog();
                break;
            case R.id.device_info:
                // the stored bands (BraceletDeviceListFragment), hosted by SettingAct
                startActivity(new Intent(getActivity(), SettingAct.class).putExtra("TAG_DEVICE_LIST", true));
                break;
        }
    }

    /**
     * Returns the cached dialog, creating it on first use. It returns null if no dialog exists yet
     * and the fragment has no activity.
     */
    private ConfirmDialog getLoadingDialog() {
        if (null == loadingDialog && getActivity() != null) {
            loadingDialog = new ConfirmDialog(getActivity());
        }
        return loadingDialog;
    }

    /**
     * On confirmation, this dismisses the dialog and clears the connection flag, "isbind" and the
     * session band id. It then sends command type 1048612, stores 284280 under "from_where", and
     * opens DeviceBindNewAct 200 ms later.
     */
    private void showBindDialog() {

        getLoadingDialog().setTitleTail(
                getResources().getString(R.string.is_aglin_bind_device));

        getLoadingDialog().setSureClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(getLoadingDialog());

                // The connection flag, "isbind" and the session's band id are cleared before the
                // notification goes out, so handlers of 1048612 see the device as unbound.
                ZeronerMyApplication.getInstance().getBluetoothState().setConnect(false);

                PrefUtil.putSetting(getActivity(), "isbind", false);
                Session session = ZeronerMyApplication.getInstance().getSession();
                session.setBluetoothDeviceId("");
                ZeronerMyApplication.getInstance().setSession(session);
                // Shows the info block and hides the tip, which is the reverse of what initView
                // does for an empty band id.
                device_info.setVisibility(View.VISIBLE);
                deviceTip.setVisibility(View.GONE);

                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));

                if (null != getActivity()) {
                    PrefUtil.putSetting(getActivity(), "from_where",
                            284280);
                }

                // The Handler is bound to the current thread's looper, so the bind screen opens on
                // that thread after the 200 ms delay.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeView(DeviceBindNewAct.class);
                    }
                }, 200L);
            }
        });
        showDialog(getLoadingDialog());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each time the fragment becomes visible again, this re-reads the drink switch (possibly
     * sending command 1048618) and redraws the head image, tip visibility and sync time. Hiding it
     * changes nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d("hinteen", "" + ZeronerMyApplication.getInstance().getBluetoothState()
                .isConnect());
        if (!hidden) {
            resetSyncState();
            refreshDrinkState();
            refreshDeviceInfo();
        }
    }

    /**
     * Refreshes the drink switch first, then sends command type 1048632. Unlike the other commands
     * here, this one passes an empty mediator name instead of mediatorName.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshDrinkState();
        resetSyncState();

        sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
                1048632, null));
    }
}
