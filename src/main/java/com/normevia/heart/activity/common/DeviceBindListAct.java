/*
 * Lists wristbands and binds the one the user taps. The list comes from saved state or the "list"
 * intent extra. RES_PROJECT_PUBLIC replies of type 1048596 add bands to the list, and type 1048599
 * closes the dialog and the screen. A tap sets isBinding and shows a progress dialog; through
 * bindHandler, the bind request goes out after 500 ms and the connection is checked 10 seconds
 * after that.
 */
package com.normevia.heart.activity.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.WristBandAdapter;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 设备列表页面
 */
@ELayout(Layout = R.layout.activity_device_bind_list)
public class DeviceBindListAct extends PELMENEXBaseAct implements AdapterView.OnItemClickListener {

    @EWidget(id = R.id.listView)
    private ListView listView;
    @EWidget(id = R.id.goBack)
    private ImageView goBack;
    @EWidget(id = R.id.title)
    private TextView title;

    /**
     * Never null after initView; addBand appends to it, and onItemClick reads from it by position.
     */
    private ArrayList<WristBand> data;
    private WristBandAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Blocks a second bind while one is running. It is set on a tap and cleared only by
     * resetBindingState, when the 10-second check finds no connection.
     */
    private boolean isBinding = false;
    /**
     * Main-thread handler for the bind and timeout runnables; onDestroy empties its queue so they
     * do not run after the screen is gone.
     */
    private final Handler bindHandler = new Handler(Looper.getMainLooper());


    @Override
    public void registNotifications() {
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // A missing list in either source becomes an empty one, so the rest of the class uses data
        // without null checks.
        if (savedInstanceState != null) {
            data = (ArrayList<WristBand>) savedInstanceState.getSerializable("list");
            if (data == null) {
                data = new ArrayList<WristBand>();
            }
        } else {
            data = (ArrayList<WristBand>) getIntent().getSerializableExtra("list");
            if (data == null) {
                data = new ArrayList<WristBand>();
            }
        }
        title.setText(R.string.more_device);
        adapter = new WristBandAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] { "RES_PROJECT_PUBLIC" };
    }

    @Override
    public void handNotification(INotification noti) {
        if ("RES_PROJECT_PUBLIC".equals(noti.getName())) {
            switch (noti.getType()) {
                case 1048596:
                    addBand(noti);
                    break;
                case 1048599:
                    // Type 1048599 ends the bind flow: the dialog is dismissed if it is showing,
                    // and the screen closes.
                    dismissDialogAndFinish();
                    break;
            }
        }
    }

    private void dismissDialogAndFinish() {
        if ((getProgressDialog() != null) && getProgressDialog().isShowing()) {
            getProgressDialog().dismiss();
        }
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final WristBand band = data.get(position);
        if (!isBinding) {
            isBinding = true;
            // The dialog is not shown on a finishing activity, whose window can no longer host it;
            // the bind goes ahead either way.
            if (!isFinishing()) {
                getProgressDialog().show();
            }
            bindDevice(band);
        } else {
            showToast(R.string.is_binding);
        }
    }

    /**
     * Sends the request 500 ms after the tap, with the band's address as device_id and its name as
     * device_name. Ten seconds after sending, if the application's Bluetooth state is not
     * connected, the dialog closes, a timeout toast appears and the binding state is reset. If it
     * is connected, nothing happens here.
     */
    private void bindDevice(final WristBand bindBand) {
        Handler handler = bindHandler;
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> deviceParam = new HashMap<String, String>();
                deviceParam.put("device_id", bindBand.getAddress());
                deviceParam.put("device_name", bindBand.getName());
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, deviceParam));
                Handler rst = bindHandler;
                Runnable rstRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (!ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                            if (getProgressDialog().isShowing()) {
                                getProgressDialog().dismiss();
                            }
                            showToast(R.string.connect_time_out);
                            resetBindingState();
                        }
                    }
                };
                rst.postDelayed(rstRunnable, 10 * 1000);
            }
        };
        handler.postDelayed(runable, 500);
    }

    /**
     * Clears isBinding so another band can be tapped, then one second later sends type 1048612
     * with no payload.
     */
    private void resetBindingState() {
        isBinding = false;
        Handler handler = new Handler(Looper.myLooper());
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
            }
        };
        handler.postDelayed(runable, 1 * 1000);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void addBand(INotification noti) {
        // Payloads that are not a WristBand are ignored. Bands are matched on getAddress(), so a repeat is
        // not added, though the adapter is still refreshed.
        if ((noti.getObj() != null) && (noti.getObj() instanceof WristBand)) {
            WristBand band = (WristBand) noti.getObj();
            boolean isExists = false;
            for (final WristBand wristBand : data) {
                if (band.getAddress().equals(wristBand.getAddress())) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                data.add(band);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created on first use and reused afterwards, so every call returns the same cancelable
     * spinner dialog.
     */
    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getResources().getString(R.string.binding_device));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
        }
        return progressDialog;
    }

    @Override
    protected void onDestroy() {
        bindHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void handleException(SoftException e) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved. initView then finds no "list" entry and starts with an empty
        // list anyway.
        if (data.size() > 0) {
            outState.putSerializable("list", data);
        }
    }
}
