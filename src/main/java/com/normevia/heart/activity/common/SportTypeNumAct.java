/*
 * Screen for picking a number for a sport target. The caller passes a SportNumType under "key";
 * the screen fills a list of candidate values for that type, shows each with a unit suffix through
 * an inner adapter, and returns the tapped integer under "key" with RESULT_OK. The type is written
 * to saved state, so a recreated screen restores it from there rather than from the intent.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;

import java.util.ArrayList;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_sport_type)
public class SportTypeNumAct extends PELMENEXBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
    @EWidget(id = R.id.listView)
    private ListView listView;
    @EWidget(id = R.id.title)
    private TextView titleView;
    private BaseAdapter adapter;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    private ArrayList<Integer> values = null;

    /**
     * This default lasts only until initView. If the intent has no "key" extra it becomes null;
     * then no branch in initValueList matches, the title is left as it is, and the list is empty.
     */
    private SportNumType valueType = SportNumType.SPORT_NUM_STEPS;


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
            valueType = (SportNumType) savedInstanceState.getSerializable("key");
        } else {
            Intent intent = getIntent();
            valueType = (SportNumType) intent.getSerializableExtra("key");
        }

        initValueList();
    }


    private void initValueList() {

        // 返回按钮监听
        this.backButton.setOnClickListener(this);

        // The list is rebuilt from scratch each time this runs.
        values = new ArrayList<Integer>();
        if (valueType == SportNumType.SPORT_NUM_STEPS) {
            titleView.setText(R.string.tv_sport_step);
            fillThousandStepValues();
        } else if (valueType == SportNumType.SPORT_NUM_COUNT) {
            titleView.setText(R.string.tv_sport_count);
            // Count and time share the same candidate range.
            fillTenStepValues();
        } else if (valueType == SportNumType.SPORT_NUM_TIME) {
            titleView.setText(R.string.tv_sport_time);
            fillTenStepValues();
        }

        adapter = new SportValueAdapter();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);

        adapter.notifyDataSetChanged();
    }

    private void fillTenStepValues() {
        // Yields 10, 20, … 470: the bound 24 × 20 = 480 is exclusive, so there are 47 values.
        for (int i = 10; i < 24 * 20; i += 10) {
            values.add(i);
        }
    }

    private void fillThousandStepValues() {
        // Yields 2000, 3000, … 99,000: the bound 20,000 × 5 = 100,000 is exclusive, so there are
        // 98 values.
        for (int i = 2000; i < 20000 * 5; i += 1000) {
            values.add(i);
        }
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
        if (values != null && position >= 0 && position < values.size()) {
            // The raw integer is returned with no unit attached; the caller has to know which type
            // it asked for.
            int value = values.get(position);
            Intent result = new Intent();
            result.putExtra("key", value);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the type lets recreation skip the intent, which initView reads only when no saved
        // state exists.
        outState.putSerializable("key", valueType);
    }


    /**
     * Passed through intents and the saved-state bundle as a Serializable.
     */
    public enum SportNumType {
        SPORT_NUM_TIME,
        SPORT_NUM_COUNT,

        SPORT_NUM_STEPS,
    }

    /**
     * Reads the outer values and valueType directly, so each row reflects them at the moment it is
     * drawn.
     */
    private class SportValueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ValueViewHolder holder;
            // A row layout is inflated only when no recycled view is passed in; its text view is
            // cached in the view tag so reused rows skip findViewById.
            if (view == null) {
                holder = new ValueViewHolder();

                LayoutInflater inflater = LayoutInflater.from(SportTypeNumAct.this);
                view = inflater.inflate(R.layout.ui_sport_type_num_item, null);

                holder.valueView = (TextView) view.findViewById(R.id.tvSportValue);
                view.setTag(holder);
            } else {
                holder = (ValueViewHolder) view.getTag();
            }

            // Example: for steps, 2000 becomes "2000 " followed by the day_steps string. Count
            // values only get a trailing space, and time values get the minute label.
            String valStr = String.valueOf(values.get(position));
            if (valueType == SportNumType.SPORT_NUM_STEPS) {
                valStr = valStr + " " + getString(R.string.day_steps);
            } else if (valueType == SportNumType.SPORT_NUM_COUNT) {
                valStr = valStr + " ";
            } else if (valueType == SportNumType.SPORT_NUM_TIME) {
                valStr = valStr + " " + getString(R.string.time_minute_name);
            }

            holder.valueView.setText(valStr);

            return view;
        }

        class ValueViewHolder {
            TextView valueView;
        }
    }
}
