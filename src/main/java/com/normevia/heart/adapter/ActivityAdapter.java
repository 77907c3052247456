/*
 * Pager adapter that draws one activity card per page from either per-session sport records or
 * daily totals. setData copies both lists and refreshes the pager, and getView reuses a recycled
 * page through its holder. HeartUtils.isI3Model() then picks the branch: the totals branch hides
 * two layouts and shows the current clock as today's end time, while the session branch shows both
 * start and end times. Both branches apply the same today check and sport-type overrides.
 */
package com.normevia.heart.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.RoundProgressBar;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @TODO 运动适配器，用与加载数据于适配ViewPager
 * 
 */
public class ActivityAdapter extends RecyclingPagerAdapter {
	private final Context context;
	/**
	 * Final list refilled in place by setData, so the caller's list is copied rather than shared.
	 */
	private final List<TbV3SportModel> sportModels = new ArrayList<TbV3SportModel>();
	/**
	 * Read only in the isI3Model branch, indexed by the same pager position as the session list.
	 */
	private List<TbV3SportTotalModel> totalModels = new ArrayList<TbV3SportTotalModel>();

	public ActivityAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getView(final int position, View view, ViewGroup container) {
		ActivityViewHolder holder = null;
		// A recycled page already carries its holder in the tag; a new page is inflated and tagged
		// so later reuse skips the findViewById calls.
		if (view != null) {
			holder = (ActivityViewHolder) view.getTag();
		} else {
			view = View.inflate(context, R.layout.my_ui_item, null);
			holder = new ActivityViewHolder(view);
			view.setTag(holder);
		}
		View oval = View.inflate(context, R.layout.my_ui_item, null);
		// Sets the page's rotation to 180 degrees through a 1 ms animation, applied each time the
		// page is bound.
		ObjectAnimator oval2Animator = ObjectAnimator.ofFloat(view, "rotation",
				0F, 180F);
		oval2Animator.setDuration(1);
		oval2Animator.start();
		if (HeartUtils.isI3Model()) {
			holder.hideLayout1.setVisibility(View.GONE);
			holder.hideLayout2.setVisibility(View.GONE);
			TbV3SportTotalModel model = totalModels.get(position);
			SportNewType sportType = HeartUtils
					.getSportTypeByValue(model.getSportType());
			if (sportType != null) {
				holder.sportIcon.setImageResource(sportType.getSportRes());
				holder.sportNameView.setText(sportType.getSportName());
			}
			Calendar cal = Calendar.getInstance();
			int curYear = cal.get(Calendar.YEAR);
			int curMonth = cal.get(Calendar.MONTH) + 1;
			int curDay = cal.get(Calendar.DAY_OF_MONTH);
			// Today is packed into one number to compare with model.getDate(): year times 10000
			// plus month times 100 plus day, so month 3, day 5 adds 305. Calendar.MONTH is
			// zero-based, hence the +1.
			long curDate = curYear * 10000 + curMonth * 100 + curDay;
			if (model.getDate() == curDate) {
				holder.dayView.setText(R.string.today);
				// Only today's total gets an end time, read from the current clock by
				// DateUtil2.getCurrentTime().
				holder.endTimeView
						.setText(DateUtil2.getCurrentTime()
								);
			} else {
				holder.dayView.setText(DateUtil2.formatDayMonth(model.getDate() +
						 ""));
			}
			// start_time is split by 60 into two-digit parts, so 75 becomes formatTwoDigits(1) +
			// ":" + formatTwoDigits(15).
			holder.startTimeView.setText(HeartUtils.formatTwoDigits(model.getStart_time()/60)+":"
					+HeartUtils.formatTwoDigits(model.getStart_time()%60));

			holder.calorieView.setText(context.getString(R.string.calerie,
					model.getSportCalories() + " "));

			// The progress value is cast to int, dropping any fraction before it reaches the round
			// bar.
			holder.progressBar.setProgress((int) model.getComplete_progress());
			// Type 7 replaces the name and icon from getSportTypeByValue with the running ones and
			// forces the bar to 10000.
			if (model.getSportType() == 7) {
				holder.sportNameView.setText(context.getString(R.string.running));
				holder.sportIcon.setImageResource(R.drawable.run_icon);
				holder.progressBar.setProgress(10000);
			}
		} else {
			// Recycled pages may come from the other branch, so the two layouts it hides are made
			// visible again here.
			holder.hideLayout1.setVisibility(View.VISIBLE);
			holder.hideLayout2.setVisibility(View.VISIBLE);
			TbV3SportModel model = sportModels.get(position);
			SportNewType sportType = HeartUtils.getSportTypeByValue(model
					.getSport_type());
			if (sportType != null) {
				holder.sportIcon.setImageResource(sportType.getSportRes());
				holder.sportNameView.setText(sportType.getSportName());
			}
			Calendar cal = Calendar.getInstance();
			int curYear = cal.get(Calendar.YEAR);
			int curMonth = cal.get(Calendar.MONTH) + 1;
			int curDay = cal.get(Calendar.DAY_OF_MONTH);
			long curDate = curYear * 10000 + curMonth * 100 + curDay;
			if (model.getDate() == curDate) {
				holder.dayView.setText(R.string.today);
			} else {
				holder.dayView.setText(DateUtil2.formatDayMonth(model.getDate() +
						 ""));
			}
			holder.startTimeView.setText(HeartUtils.formatTwoDigits(model.getStart_time()/60)+":"
					+HeartUtils.formatTwoDigits(model.getStart_time()%60));

			// end_time uses the same split as start_time, turning it into an hours:minutes pair.
			holder.endTimeView.setText(HeartUtils
					.formatTwoDigits(model.getEnd_time()/60)
					+ ":" + HeartUtils.formatTwoDigits(model.getEnd_time()%60));

			holder.calorieView.setText(context.getString(R.string.calerie,
					model.getCalorie() + " "));
			holder.progressBar.setProgress((int) model.getComplete_progress());
			if (model.getSport_type() == 7) {//设置跑步的图标
				holder.sportNameView.setText(context.getString(R.string.running));
				holder.sportIcon.setImageResource(R.drawable.run_icon);
			}
			if (model.getSport_type() == 1) {//设置步行的名称
				holder.sportNameView
						.setText(context.getString(R.string.sport_walking));
			}
		}
		return view;
	}

	public void setData(List<TbV3SportModel> sportModelList,
			List<TbV3SportTotalModel> sportTotalList) {
		// Each list is cleared before copying so no stale entries remain; notifyDataSetChanged
		// then runs the recycler handling in RecyclingPagerAdapter.
		this.sportModels.clear();
		this.sportModels.addAll(sportModelList);
		this.totalModels.clear();
		this.totalModels.addAll(sportTotalList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The page count comes from the session list alone.
		return sportModels.size();
	}

	/**
	 * Caches the card's child views so each inflated page looks them up only once.
	 */
	private class ActivityViewHolder {
		TextView sportNameView;
		ImageView sportIcon;
		TextView startTimeView;
		TextView endTimeView;
		TextView calorieView;
		TextView dayView;
		RoundProgressBar progressBar;
		LinearLayout hideLayout1;
		LinearLayout hideLayout2;

		public ActivityViewHolder(View view) {
			this.sportNameView = (TextView) view
					.findViewById(R.id.tvSportTypeName);
			this.sportIcon = (ImageView) view.findViewById(R.id.ivSportType);
			this.startTimeView = (TextView) view
					.findViewById(R.id.tvClockStartTime);
			this.endTimeView = (TextView) view
					.findViewById(R.id.tvClockEndTime);
			this.calorieView = (TextView) view.findViewById(R.id.tvCalorie);
			this.dayView = (TextView) view.findViewById(R.id.dayTime);
			this.hideLayout1 = (LinearLayout) view.findViewById(R.id.hidefori3_1);
			this.hideLayout2 = (LinearLayout) view.findViewById(R.id.hidefori3_2);
			this.progressBar = (RoundProgressBar) view
					.findViewById(R.id.roundProgressBar);
		}
	}
}
