/*
 * List adapter for alarms. Each row shows the alarm's day text and its time, in 24-hour or 12-hour
 * form depending on the flag given to the constructor. It also shows a switch whose click flips
 * the model's check state and redraws the list. The list is held by reference, so toggles change
 * the caller's AlarmModel objects directly.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.AlarmModel;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AlarmModel> alarms = null;
/**
 * Fixed at construction; a different clock format needs a new adapter.
 */
private boolean use24Hour = true;
	public AlarmListAdapter(Context c, ArrayList<AlarmModel> list,boolean is24) {
		super();
		context = c;
		alarms = list;
		use24Hour = is24;
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public Object getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AlarmViewHolder holder;
		int hour = 0;
		final int i = position;
		if (v == null) {
			holder = new AlarmViewHolder();
			v = View.inflate(context, R.layout.ui_alarm_setting_item, null);
			holder.timeView = (TextView) v.findViewById(R.id.tvTime);
			holder.checkView = (TextView) v.findViewById(R.id.checkBox);
			holder.tipView = (TextView) v.findViewById(R.id.tvTip);
			holder.amPmView = (TextView) v.findViewById(R.id.aPTime);
			v.setTag(holder);
		} else {
			holder = (AlarmViewHolder) v.getTag();
		}
		final AlarmModel alarm = alarms.get(i);
		String time = "";
		if(use24Hour){
			holder.amPmView.setVisibility(View.INVISIBLE);
			// Hours below 10 are zero-padded, so hour 7 gives "07:".
			if (alarm.getHour() < 10) {
				time = "0" + alarm.getHour() + ":";
			} else {
				time = alarm.getHour() + ":";
			}
			if (alarm.getMinute() >= 0 && alarm.getMinute() < 10) {
				time = time + "0";
			}

		}else{
			holder.amPmView.setVisibility(View.VISIBLE);
			holder.amPmView.setText("AM");
			hour = alarm.getHour();
			// Hour 12 stays 12 with PM, 13 to 23 become 1 to 11 with PM, and hour 0 becomes 12
			// with AM. For example, hour 15 and minute 5 show "03:05" and "PM".
			if (hour >= 12) {
				holder.amPmView.setText("PM");
				if (hour == 12) {
					hour = 12;
				} else {
					hour = hour - 12;
				}
			}
			if (hour == 0) {
				hour = 12;
			}
			if (hour < 10) {
				time = "0" + hour + ":";
			} else {
				time = hour + ":";
			}
		
			// Minutes 0 to 9 get a leading "0" before the minute is appended below, so minute 5
			// ends as ":05".
			if (alarm.getMinute() >= 0 && alarm.getMinute() < 10) {
				time = time + "0";
			}
		
		}
		
		time = time + alarm.getMinute();

		holder.timeView.setText(time);

		holder.checkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the model changes here; notifyDataSetChanged then redraws the switch
				// drawable from isCheck().
				alarm.setIsCheck((alarm.isCheck() ? false : true));
				notifyDataSetChanged();
			}
		});
		holder.checkView
				.setBackgroundResource((alarm.isCheck() ? R.drawable.ic_switch_on
						: R.drawable.ic_switch_off));
		holder.tipView.setText(alarm.getDay());
		return v;
	}

	class AlarmViewHolder {
		TextView timeView;
		TextView checkView;
		TextView tipView;
		TextView amPmView;
	}

}
