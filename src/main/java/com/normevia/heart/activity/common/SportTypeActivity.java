/*
 * Lists sport types for the user to pick one and returns the chosen SportNewType to the caller
 * under the extra "key" with RESULT_OK. The list starts from all enum values, is trimmed for three
 * bracelet models, and is kept across recreation through the saved-state bundle. SportTypeAdapter
 * displays it. The back button finishes without setting a result.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.SportTypeAdapter;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_sport_type)
public class SportTypeActivity extends PELMENEXBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
    @EWidget(id = R.id.listView)
    private ListView listView;
    @EWidget(id = R.id.title)
    private TextView titleView;
    private BaseAdapter adapter;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    /**
     * Null until first built. initView restores it from saved state before initSportTypes runs, so
     * a recreated screen shows the same list without filtering it again.
     */
    private SportNewType[] types = null;

    private void initSportTypes() {
        Session userSession = ZeronerMyApplication.getInstance().getSession();
        // The device is looked up on every call, even when types is already set and the result is
        // not used.
        TbV3BraceletDeviceModel model = BraceletDeviceDao.getInstance()
                .findDevice(String.valueOf(userSession.getUid()), userSession.getBluetoothDeviceId());
        if (types == null) {
            types = SportNewType.values();
            // For these models the values at positions 1, 2 and 4 are dropped and the rest keep
            // their order; with six values, for example, positions 0, 3 and 5 remain.
            if (model != null && (model.getBluetoothDeviceModel().equals("I6HR")
                    || model.getBluetoothDeviceModel().equals("I6NH")
                    || model.getBluetoothDeviceModel().equals("I6N9"))) {
                List<SportNewType> typesList = new ArrayList();
                for (int i = 0; i < types.length; i++) {
                    if (i != 4 && i != 1 && i != 2) {
                        typesList.add(types[i]);
                    }
                }
                types = typesList.toArray(new SportNewType[typesList.size()]);
            }
        }

        // 设置title
        titleView.setText(R.string.tv_sport_type);

        adapter = new SportTypeAdapter(this, types);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);

        // 返回按钮监听
        this.backButton.setOnClickListener(this);

    }


    @Override
    public void handNotification(INotification notic) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{

        };
    }

    @Override
    public void initView(View containerView, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The restored array is the list already filtered, so it is used as it stands.
            types = (SportNewType[]) savedInstanceState.getSerializable("key");
        }
        initSportTypes();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goBack:
                finish();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions outside the array are ignored; the chosen value is passed as a Serializable
        // extra.
        if (types != null && position >= 0 && position < types.length) {
            SportNewType type = types[position];
            Intent result = new Intent();
            result.putExtra("key", type);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (types != null) {
            // The whole displayed array is saved, under the same key name that the result extra
            // uses for a single value.
            outState.putSerializable("key", types);
        }
    }
}
