/*
 * Binds the mode items from ShockModeSettingAct into rows that each show a title and a check icon,
 * with the icon visible only for items marked checked. The list is held by reference, so a change
 * to a checked flag shows only after the caller notifies the adapter.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.setting.ShockModeSettingAct;

import java.util.List;

public class ShockModeAdapter extends BaseAdapter {
	Context context;
	List<ShockModeSettingAct.ModeItem> lists;

	public ShockModeAdapter(Context context, List<ShockModeSettingAct.ModeItem> list) {
		super();
		this.context = context;
		this.lists = list;
	}

	/**
	 * Typed access to an item; getItem returns the same object.
	 */
	public ShockModeSettingAct.ModeItem getShockMode(int i) {
		return lists.get(i);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return getShockMode(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShockViewHolder holder = null;
		if (convertView == null) {
			holder = new ShockViewHolder();
			// With a null root, the layout_* attributes of the row's root are ignored.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shock_adapter, null);
			holder.iconView = (ImageView)convertView.findViewById(R.id.right_iv);
			holder.titleText = (TextView)convertView.findViewById(R.id.center_tv);
			convertView.setTag(holder);
		} else {
			holder = (ShockViewHolder) convertView.getTag();
		}
		holder.titleText.setText(lists.get(position).getText());
		// Visibility is set on every bind, because a recycled row may still show the icon from
		// another item.
		holder.iconView.setVisibility(lists.get(position).getChecked() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ShockViewHolder {
		ImageView iconView;
		TextView titleText;
	}

}
