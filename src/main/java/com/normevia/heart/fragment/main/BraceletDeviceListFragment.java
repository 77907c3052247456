/*
 * Shows the bracelet devices stored in BraceletDeviceDao and lets the user pick which one is
 * bound, delete an unbound one, open the QR scanner, or unbind and start a new bind. The current
 * device id lives in the application Session, and every list reload goes through
 * refreshDeviceList. That method refills the shared devices list in place and notifies the
 * adapter. initView must run first, because it creates the list, adapter and empty-state header
 * that later calls rely on. Commands leave as CMD_PROJECT_PUBLIC notifications, and only
 * RES_PROJECT_PUBLIC replies are handled.
 */
package com.normevia.heart.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.QRCodeActivity;
import com.normevia.heart.activity.common.SettingAct;
import com.normevia.heart.adapter.DeviceListAdapter;
import com.normevia.heart.adapter.TargetSettingAdapter;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.ui.SwipeListView;
import com.normevia.heart.util.AppManager;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_bracelet_device_list)
public class BraceletDeviceListFragment extends PELMENEXBaseFragment implements View
        .OnClickListener, AdapterView.OnItemClickListener, TargetSettingAdapter.OnItemClickListener {

    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.ivScanCode)
    private ImageView scanCodeButton;
    @EWidget(id = R.id.tvRight)
    private ImageView rightButton;
    @EWidget(id = R.id.listView)
    private SwipeListView deviceListView;

    /**
     * Backing list handed to the adapter once; it is cleared and refilled in place, never
     * replaced, so the adapter keeps seeing the same reference.
     */
    private List<TbV3BraceletDeviceModel> devices;
    private DeviceListAdapter adapter;
    /**
     * Child of the list header that is visible only while the DAO returns no devices.
     */
    private LinearLayout headerLayout;

    /**
     * Created lazily by getDialog and shared by the bind and unbind prompts; each prompt resets
     * the title and the sure listener before showing it.
     */
    private ConfirmDialog dialog;


    @Override
    public void initView(View view, Bundle savedInstanceState) {
        onRefreshComplete();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void handNotification(INotification paramINotification) {
        if ("RES_PROJECT_PUBLIC".equals(paramINotification.getName())) {
            switch (paramINotification.getType()) {
                // For type 1048594 the session's current device record is looked up and passed
                // straight back to updateDevice under the same uid and id, then the list is
                // reloaded.
                case 1048594:
                    Session session = ZeronerMyApplication.getInstance().getSession();
                    TbV3BraceletDeviceModel model = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session
                            .getUid()), session.getBluetoothDeviceId());
                    if (model != null) {
                        BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()), session
                                .getBluetoothDeviceId(), model);
                    }
                    refreshDeviceList();
                    break;
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivScanCode:
                openScanner();
                break;
            case R.id.tvRight:
                showAlignBindDialog();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Reloads whenever the fragment becomes visible again, since binds or deletes may have
            // happened elsewhere.
            refreshDeviceList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions come from the list view, so they include the header; a header tap yields a
        // null item and does nothing.
        TbV3BraceletDeviceModel model = (TbV3BraceletDeviceModel) deviceListView.getItemAtPosition(position);
        // A tap on any device other than the session's current one asks to bind it; a tap on the
        // current device opens SettingAct instead.
        if (model != null && !ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId().equals(model
                .getBluetoothDeviceId())) {
            promptBindDevice(model);
        } else if (model != null) {
            changeView(SettingAct.class);
        }
    }


    @Override
    public void onItemClick2(View view, int position) {
        // Here the position indexes devices directly and is bounds-checked. The bound device
        // (enable parsed as 1, with unparsable values counting as 0) and the only remaining device
        // are refused with a toast.
        if (position >= 0 && position < devices.size()) {
            deviceListView.hideRightView();
            TbV3BraceletDeviceModel model = devices.get(position);
            if (HeartUtils.parseIntOrDefault(model.getEnable(), 0) == 1) {
                showToast(R.string.not_delete_using_device);
            } else if (devices.size() == 1) {
                showToast(R.string.not_delete_last_device);
            } else {
                deleteDevice(model);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device-state request waits 1000 ms on the main looper, while the list reload below
        // runs at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestDeviceState();
            }
        }, 1000);
        refreshDeviceList();
    }

    /**
     * Called only from initView. The header is added before setAdapter, which older Android
     * versions require.
     */
    private void onRefreshComplete() {
        scanCodeButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        titleText.setText(R.string.device_name);
        devices = new ArrayList<>();
        adapter = new DeviceListAdapter(devices, getActivity(), deviceListView.getRightViewWidth(), this);
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_error, null);
        headerLayout = (LinearLayout) headView.findViewById(R.id.header_childone);
        deviceListView.addHeaderView(headView);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);
    }

    private void promptBindDevice(final TbV3BraceletDeviceModel model) {
        // A record with an empty address cannot be bound, so only a toast is shown. Otherwise the
        // dialog names the device, falling back to the unknown-name string.
        if (!HeartUtils.isEmptyValue(model.getBluetoothDeviceId())) {
            getDialog().setTitleTail(getString(R.string.bind_device_by_address, HeartUtils.defaultIfEmpty(model
                    .getBluetoothDeviceName(), getString(R.string.unknow))));
            getDialog().setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(getDialog());
                    bindDevice(model);
                }
            });
            showDialog(getDialog());
        } else {
            showToast(R.string.bracelet_mac_error);
        }
    }

    private void bindDevice(TbV3BraceletDeviceModel model) {
        Map<String, Object> attachData = new HashMap<>();
        attachData.put("device_id", model.getBluetoothDeviceId());
        attachData.put("device_name", model.getBluetoothDeviceName());
        // Sends 1048597 with the new address and name in a map under device_id and device_name.
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048597, attachData));
        Session session = ZeronerMyApplication.getInstance().getSession();
        // The old record must be read before the session is overwritten below, because it is
        // looked up by the session's current device id.
        TbV3BraceletDeviceModel oldModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session
                .getUid()), session.getBluetoothDeviceId());
        // Swaps the enable flags: the old device gets 0 and the new one 1. When the current device
        // has no record, no flag changes and no list reload happen here.
        if (oldModel != null) {
            oldModel.setEnable(String.valueOf(0));
            BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()), session
                    .getBluetoothDeviceId(), oldModel);
            TbV3BraceletDeviceModel modelTemp = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session
                    .getUid()), model.getBluetoothDeviceId());
            if (modelTemp != null) {
                modelTemp.setEnable(String.valueOf(1));
                BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()), model
                        .getBluetoothDeviceId(), modelTemp);
            }
            refreshDeviceList();
        }
        // The session is updated and saved under PARAM_SESSION whether or not the flags were
        // swapped; saving is skipped only when the fragment is detached.
        session.setBluetoothDeviceId(model.getBluetoothDeviceId());
        session.setBluetoothDeviceName(model.getBluetoothDeviceName());
        ZeronerMyApplication.getInstance().setSession(session);
        if (getActivity() != null) {
            PrefUtil.putObject(getActivity(), "PARAM_SESSION", session);
        }
    }

    private void requestDeviceState() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
    }

    private void deleteDevice(TbV3BraceletDeviceModel model) {
        BraceletDeviceDao.getInstance().deleteDevice(model);
        refreshDeviceList();
    }

    private void refreshDeviceList() {
        // Clears and refills so that rows deleted in the DAO disappear; notifyDataSetChanged must
        // follow every change to devices.
        if (devices.size() > 0) {
            devices.clear();
        }
        List<TbV3BraceletDeviceModel> list = BraceletDeviceDao.getInstance().findAllDevices();
        if (list != null && list.size() > 0) {
            devices.addAll(list);
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private ConfirmDialog getDialog() {
        // Returns null while detached, because the dialog needs an Activity context.
        if (dialog == null && getActivity() != null) {
            dialog = new ConfirmDialog(getActivity());
        }
        return dialog;
    }

    private void openScanner() {
        Intent intent = new Intent(getActivity(), QRCodeActivity.class);
        // Starts the scanner with FLAG_ACTIVITY_NEW_TASK, then has AppManager clear its activity
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        AppManager.getInstance().clearStack();
    }

    private void showAlignBindDialog() {
        getDialog().setTitleTail(getResources().getString(R.string.is_aglin_bind_device));
        getDialog().setSureClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(getDialog());
                // Marks the bracelet disconnected and unbound (isbind and the session's band id
                // cleared) before sending 1048612 and storing from_where as 284280.
                ZeronerMyApplication.getInstance().getBluetoothState().setConnect(false);
                PrefUtil.putSetting(getActivity(), "isbind", false);
                Session session = ZeronerMyApplication.getInstance().getSession();
                session.setBluetoothDeviceId("");
                ZeronerMyApplication.getInstance().setSession(session);
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048612, null));
                if (getActivity() != null) {
                    PrefUtil.putInt(getActivity(), "from_where", 284280);
                }
                // After a 200 ms delay on the click's own looper, the bind screen DeviceBindNewAct
                // opens.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeView(DeviceBindNewAct.class);
                    }
                }, 200);
            }
        });
        showDialog(getDialog());
    }

}
