/*
 * Lets the user tick weekdays for an alarm. The list of AlarmModel entries comes from saved state
 * or the intent under "dataList". When it is missing, it is built from the dayArrays resource with
 * nothing ticked. Tapping a row flips its check. Saving sends the whole list in a
 * "CMD_PROJECT_PUBLIC" notification and closes, but only when at least one day is ticked.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.WeekdayListAdapter;
import com.normevia.heart.model.AlarmModel;

import java.util.ArrayList;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_datapicker)
public class DataPickerAct extends PELMENEXBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * dataType is read and saved, but no code here branches on it.
     */
    public enum DataType {
        WEEK_DAY;
    }

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.listView)
    private ListView listView;
    @EWidget(id = R.id.btnSave)
    private Button saveButton;

    private BaseAdapter adapter;
    private DataType dataType;
    private String[] dayNames;
    private ArrayList<AlarmModel> alarms = null;

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so ticks made before recreation survive it.
        if (savedInstanceState != null) {
            dataType = (DataType) savedInstanceState.getSerializable("key");
            alarms = (ArrayList<AlarmModel>) savedInstanceState.getSerializable("dataList");
        } else {
            dataType = (DataType) getIntent().getSerializableExtra("key");
            alarms = (ArrayList<AlarmModel>) getIntent().getSerializableExtra("dataList");
        }

        titleView.setText(R.string.datapicker_act_week_choosen);
        dayNames = getResources().getStringArray(R.array.dayArrays);

        // An empty list is treated like a missing one. It becomes one unchecked entry per name in
        // dayArrays.
        if (alarms == null || alarms.isEmpty()) {

            alarms = new ArrayList<AlarmModel>();
            fillDefaultDays();
        }
        adapter = new WeekdayListAdapter(this, alarms);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void fillDefaultDays() {
        for (String name : dayNames) {
            final AlarmModel alarm = new AlarmModel();
            alarm.setIsCheck(false);
            alarm.setDay(name);
            alarms.add(alarm);
        }

    }

    @Override
    public void handleException(SoftException anException) {

    }

    @Override
    public void handNotification(INotification aNoti) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnSave:
            saveSelection();
            break;
        case R.id.goBack:
            finish();
            break;
        }
    }

    private void saveSelection() {
        // The built text is only used to test whether anything is ticked. The notification carries
        // the full list, including unchecked entries.
        StringBuilder builder = new StringBuilder();
        for (AlarmModel item : alarms) {
            if (item.isCheck()) {
                builder.append(item.getDay()).append(",");
            }
        }
        if (builder.length() > 0) {
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", this.mediatorName, 1048609, alarms));
            finish();

        } else {
            showToast(R.string.datapicker_act_plese_choosen);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was built on this same list, so a row position is also the list index.
        AlarmModel item = alarms.get(position);
        item.setIsCheck(!item.isCheck());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved even when null, and initView restores them before reading the
        // intent.
        outState.putSerializable("key", dataType);
        outState.putSerializable("dataList", alarms);
    }
}
