/*
 * List adapter that shows one row per weekday entry, with the day text and a check box drawn from
 * isCheck(). It only displays state: a toggle has to change the AlarmModel entry and then refresh
 * the adapter to show up.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.AlarmModel;

import java.util.ArrayList;

public class WeekdayListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<AlarmModel> days;

	public WeekdayListAdapter(Context context, ArrayList<AlarmModel> days) {
		super();
		this.context = context;
		this.days = days;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		WeekdayViewHolder holder;
		final int i = position;
		AlarmModel o = (AlarmModel) getItem(i);
		if (convertView == null) {
			holder = new WeekdayViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.ui_datapicker_item, null);
			holder.dayName = (TextView) v.findViewById(R.id.textView);
			holder.checkBox = (TextView) v.findViewById(R.id.checkBox);
			// Visibility is set only when a row is inflated; recycled rows keep it.
			holder.checkBox.setVisibility(View.VISIBLE);

			v.setTag(holder);
		} else {
			holder = (WeekdayViewHolder) v.getTag();
		}

		holder.dayName.setText(o.getDay());

		// The check box is a TextView whose background swaps between on and off drawables, so each
		// bind sets it explicitly to avoid showing a recycled row's state.
		holder.checkBox
				.setBackgroundResource((o.isCheck() ? R.drawable.dx_checkbox_on
						: R.drawable.dx_checkbox_off));

		return v;
	}

	class WeekdayViewHolder {
		TextView dayName;
		TextView checkBox;
	}
}
