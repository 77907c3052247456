/*
 * Lists heart-rate records, each with an info text and a HeartChartList fed with the record's
 * values. It also shows a week heading above records that start a new week before the current one.
 * Weeks and years are derived by DateUtil2 from each record's name. A heading depends on the
 * previous record in the list, so the list order decides where headings appear.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.ItemEntry;
import com.normevia.heart.ui.HeartChartList;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.Calendar;
import java.util.List;

public class HeartHistoryAdapter extends BaseAdapter {
	/**
	 * The list is held by reference, not copied.
	 */
	private List<ItemEntry> records;
	private LayoutInflater inflater;

	public HeartHistoryAdapter(List<ItemEntry> records, Context context) {
		this.records = records;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHolder holder;
		if (convertView == null) {
			holder = new HistoryViewHolder();

			// With a null root, the layout_* attributes of the inflated root are ignored.
			convertView = inflater.inflate(R.layout.personal_info_item, null);
			holder.infoText = (TextView) convertView
					.findViewById(R.id.info_text);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.chartList = (HeartChartList) convertView
					.findViewById(R.id.show_heart_list);
			convertView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}
		// Adding the week count of the record's year keeps the week difference positive across the
		// year boundary. For example, current week 2 against record week 51 of a 52-week year
		// gives 54 - 51 = 3.
		int currentWeek;

		// records from another year are counted against the weeks of the previous year
		if (DateUtil2.getYear(records.get(position).getName()) != DateUtil2
				.getCurrentYear()) {
			currentWeek = DateUtil2.getCurrentWeekOfYear()
					+ weeksInYear(DateUtil2.getYear(records.get(position).getName()));
		} else {
			currentWeek = DateUtil2.getCurrentWeekOfYear();
		}

		// A heading is considered only where this record's week differs from the one before it.
		if (position > 0
				&& (DateUtil2.getWeekOfYearFor(records.get(position).getName()) != DateUtil2
						.getWeekOfYearFor(records.get(position - 1).getName()))
				) {
			holder.titleText.setVisibility(View.VISIBLE);

			// A gap of more than one week shows the week's date range. A gap of exactly one week
			// shows "last week". A gap of zero or less hides the heading.
			if ((currentWeek - DateUtil2.getWeekOfYearFor(records.get(position)
					.getName())) > 1) {

				int year = DateUtil2.getYear(records.get(position)
						.getName());
				holder.titleText.setText(DateUtil2.getWeekRangeText(year,
						DateUtil2.getWeekOfYearFor(records.get(position)
								.getName())));
			} else if (currentWeek
					- DateUtil2.getWeekOfYearFor(records.get(position)
							.getName()) == 1) {
				holder.titleText.setText(ZeronerMyApplication.getInstance().getResources().getString(R.string.last_week));
			} else {
				holder.titleText.setVisibility(View.GONE);
			}
		}

		else if (position == 0)

		{
			// The first row gets a heading unless it falls in the current week. Any other gap of
			// at most one, including a negative gap, shows "last week".
			if (DateUtil2.getWeekOfYearFor((records.get(0).getName())) != currentWeek) {

				if ((currentWeek - DateUtil2.getWeekOfYearFor((records.get(position)
						.getName()))) > 1) {

					int year = DateUtil2
							.getYear(records.get(position).getName());
					holder.titleText.setText(DateUtil2.getWeekRangeText(year,
							DateUtil2.getWeekOfYearFor(records.get(position)
									.getName())));

				} else {
					holder.titleText.setText(ZeronerMyApplication.getInstance().getResources()
							.getString(R.string.last_week));
				}
				holder.titleText.setVisibility(View.VISIBLE);

			} else {
				holder.titleText.setVisibility(View.GONE);

			}
		} else {
			// Rows in the same week as their predecessor must hide the heading explicitly, because
			// a recycled view may still show one.
			holder.titleText.setVisibility(View.GONE);

		}

		holder.titleText.invalidate();
		holder.infoText.setText(records.get(position).getAddress());

		holder.chartList.setData(records.get(position).getValues());
		return convertView;
	}

	/**
	 * Returns the highest week number of the given year, with weeks starting on Sunday. The result
	 * can vary with the locale's minimal days in the first week, since that setting is left
	 * unchanged.
	 */
	private int weeksInYear(int year) {
		Calendar calendar = Calendar.getInstance();
		// clear() removes the current time fields, so only the year, month and day set below
		// count.
		calendar.clear();
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// July 1 is a date well inside the year, so getActualMaximum reports that year's week
		// count.
		calendar.set(year, Calendar.JULY, 1);
		return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
	}

	private class HistoryViewHolder {
		private TextView infoText;
		private TextView titleText;
		private HeartChartList chartList;
	}

}
