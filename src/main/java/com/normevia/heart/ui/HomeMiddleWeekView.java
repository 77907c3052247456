/*
 * Wraps an inflated view that shows a week name and toggles between a highlighted and a normal
 * look. Clicking the view highlights it and resets every other child of its LinearLayout parent.
 * Highlighting also sends a framework notification that carries dateTag. Each root view holds its
 * wrapper as a tag, which is how onClick reaches the siblings.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.util.HeartUtils;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.model.controlMode.imp.Notification;

public class HomeMiddleWeekView implements View.OnClickListener {

	private Context mContext;
	private View root;
	private TextView tvWeekName;

	public enum WeekClickState {
		WEEK_CLICK, WEEK_NORMAL
	}

	/**
	 * The payload of the notification sent on highlight; setDateTag replaces it.
	 */
	private String dateTag = "TAG_DATE_WEEK";

	public HomeMiddleWeekView(Context context) {
		mContext = context;
		inflateView(mContext);
	}

	private void inflateView(Context context) {
		root = LayoutInflater.from(context).inflate(R.layout.ui_home_top_week, null);
		tvWeekName = (TextView) root.findViewById(R.id.tvWeekName);
		root.setOnClickListener(this);
		// onClick reads the wrapper back from this tag on each sibling.
		root.setTag(this);
	}

	public View getView() {
		return root;
	}

	/**
	 * Does nothing before inflation has found the text view.
	 */
	public void setWeekState(WeekClickState state) {
		if (tvWeekName == null)
			return;
		if (state == WeekClickState.WEEK_CLICK) {
			tvWeekName.setTextColor(mContext.getResources().getColor(R.color.blue2));
			tvWeekName.setBackgroundResource(R.drawable.shape_oval_white);
			// Sends a notification through the Facede singleton on every highlight, including each
			// click.
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048634, dateTag));
		} else {
			tvWeekName.setTextColor(mContext.getResources().getColor(R.color.white));
			tvWeekName.setBackgroundResource(R.drawable.shape_translate);
		}
	}

	public void setWeekName(String weekName) {
		// Empty names are ignored and the current text stays.
		if (HeartUtils.isEmptyValue(weekName) || tvWeekName == null)
			return;
		tvWeekName.setText(weekName);
	}

	public void setDateTag(String dateTag) {
		this.dateTag = dateTag;
	}

	@Override
	public void onClick(View view) {
		// Views whose parent is not a LinearLayout ignore clicks.
		if (view.getParent() instanceof LinearLayout) {
			LinearLayout weekView = (LinearLayout) view.getParent();
			setWeekState(HomeMiddleWeekView.WeekClickState.WEEK_CLICK);
			for (int i = 0; i < weekView.getChildCount(); i++) {
				if (weekView.getChildAt(i) != view) {
					// Expects every child of that layout to carry its HomeMiddleWeekView as a tag.
					HomeMiddleWeekView weekViewL = (HomeMiddleWeekView) weekView.getChildAt(i).getTag();
					weekViewL.setWeekState(HomeMiddleWeekView.WeekClickState.WEEK_NORMAL);
				}
			}
		}
	}
}
