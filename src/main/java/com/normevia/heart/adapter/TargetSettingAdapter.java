/*
 * Shows sport goal groups as rows with a left content area and a right area whose width is set in
 * pixels from itemWidth. The left area shows the sport icon, the type name, the goal amount, the
 * calories and the repeat days. A tap on the right area is passed to OnItemClickListener with the
 * row position. The adapter itself never removes groups, so the caller must change the list and
 * notify the adapter. The listener interface declared here is also used by DrinkListAdapter.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportNewType;

import java.util.List;

public class TargetSettingAdapter extends BaseAdapter {

	private Context context = null;
	private int itemWidth = 0;
	private OnItemClickListener clickListener = null;
	private List<TbV3SportGroupModel> sportGroups = null;
	public TargetSettingAdapter(List<TbV3SportGroupModel> sportGroups, Context context, int width, OnItemClickListener listener) {
		super();
		this.sportGroups = sportGroups;
		this.context = context;
		this.itemWidth = width;
		this.clickListener = listener;
	}
	
	/**
	 * Builds the repeat label followed by each selected day. Bit positions 6 down to 0, as tested
	 * by HeartUtils.isBitSet, map to Monday through Sunday. Every day is followed by a comma,
	 * including the last one. With no bit set, the result is only the label and a space.
	 */
	public String buildRepeatText(TbV3SportGroupModel sportGroup) {
		StringBuffer sb = new StringBuffer();
		try {
			int repeataBit = sportGroup.getWeekRepeat();
			sb.append(context.getString(R.string.repeat) + " ");
			if (HeartUtils.isBitSet(6, repeataBit)) {
				sb.append(context.getString(R.string.monday) + ",");
			}
			if (HeartUtils.isBitSet(5, repeataBit)) {
				sb.append(context.getString(R.string.tuesday) + ",");
			}
			if (HeartUtils.isBitSet(4, repeataBit)) {
				sb.append(context.getString(R.string.wednesday) + ",");
			}
			if (HeartUtils.isBitSet(3, repeataBit)) {
				sb.append(context.getString(R.string.thursday) + ",");
			}
			if (HeartUtils.isBitSet(2, repeataBit)) {
				sb.append(context.getString(R.string.friday) + ",");
			}
			if (HeartUtils.isBitSet(1, repeataBit)) {
				sb.append(context.getString(R.string.saturday) + ",");
			}
			if (HeartUtils.isBitSet(0, repeataBit)) {
				sb.append(context.getString(R.string.sunday) + ",");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	@Override
	public int getCount() {
		return sportGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return sportGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TargetViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false keeps the root's layout_*
			// attributes without adding the row to the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_target_setting, parent,false);
			viewHolder = new TargetViewHolder();
			viewHolder.leftView = convertView.findViewById(R.id.item_left);
			viewHolder.rightView = convertView.findViewById(R.id.item_right);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.ivTargetSetting);
			viewHolder.stepsText = (TextView) convertView.findViewById(R.id.tvSportSteps);
			viewHolder.repeatText = (TextView) convertView.findViewById(R.id.tvSportRepeat);
			viewHolder.valueText = (TextView) convertView.findViewById(R.id.tvSportValue);
			viewHolder.typeText = (TextView) convertView.findViewById(R.id.tvSportType);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TargetViewHolder) convertView.getTag();
		}
		
    	// The left half fills the row, and the right half takes a fixed itemWidth beside it.
    	LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	viewHolder.leftView.setLayoutParams(leftParam);

    	LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
    	viewHolder.rightView.setLayoutParams(rightParam);

    	// The position is read back from the tag when the right area is tapped.
    	viewHolder.rightView.setTag(position);
    	
    	viewHolder.rightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					int clickPostion = (Integer) v.getTag();
					clickListener.onItemClick2(v, clickPostion);
				}
			}
		});

		TbV3SportGroupModel sportGroup = sportGroups.get(position);
		// Rows are filled only when the stored sport value maps to a known SportNewType.
		SportNewType sportType = HeartUtils.getSportTypeByValue(sportGroup.getSportType());
		if (sportType != null) {
			viewHolder.typeIcon.setImageResource(sportType.getSportRes());
			viewHolder.typeText.setText(sportType.getSportName());
			String sportStep;
			
			// Walking shows steps per day, the four counted exercises show a plain count, and
			// every other type shows its duration in minutes.
			if (sportType == SportNewType.SPORT_TYPE_WALKING) {
				sportStep = sportGroup.getSportSteps() + " " + context.getString(R.string.day_steps);
			}else if(sportType == SportNewType.SPORT_TYPE_SITUP ||
					sportType == SportNewType.SPORT_TYPE_PULLUP||
					sportType == SportNewType.SPORT_TYPE_PUSHUP||
					sportType == SportNewType.SPORT_TYPE_JUMP){
				sportStep = sportGroup.getCount() + "";
			}else{
				sportStep = sportGroup.getDuration() + " " + context.getString(R.string.time_minute_name);
			}
			viewHolder.stepsText.setText(sportStep);
			// The goal calories, with a trailing space, are formatted into the calorie string
			// resource and prefixed with "~".
			viewHolder.valueText.setText("~" + context.getString(R.string.calerie, sportGroup.getGoalCalorie() + " "));
			viewHolder.repeatText.setText(buildRepeatText(sportGroup));
        }
		
		return convertView;

	}
	
	private class TargetViewHolder {
		ImageView typeIcon;
		TextView typeText;
		TextView stepsText;
		TextView valueText;
		TextView repeatText;
		android.view.View leftView;
		android.view.View rightView;
	}

	/**
	 * Receives the view and position of a tapped right-hand area.
	 */
	public interface OnItemClickListener {
		void onItemClick2(View view, int position);
	}

}
