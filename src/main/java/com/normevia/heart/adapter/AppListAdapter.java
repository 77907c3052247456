/*
 * List adapter for installed apps. Each row shows the app's icon, its name and a check box whose
 * state is saved through PrefUtil under the app's package name. On bind the box reads the saved
 * value, using the model's checked flag only as the default, so a stored choice wins over the
 * model.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.AppInfoModel;
import com.normevia.heart.util.PrefUtil;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	private List<AppInfoModel> apps;
	private Context context;

	public AppListAdapter(List<AppInfoModel> apps, Context context) {
		super();
		this.apps = apps;
		this.context = context;
	}

	@Override
	public int getCount() {

		return apps.size();
	}

	@Override
	public Object getItem(int position) {

		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		AppViewHolder holder;
		if (v == null) {
			holder = new AppViewHolder();
			// Inflating against parent with attachToRoot false gives the row the parent's layout
			// params without adding it to the parent here.
			v = LayoutInflater.from(context).inflate(R.layout.item_app_info,
					parent, false);
			holder.icon = (ImageView) v.findViewById(R.id.item_icon);
			holder.nameView = (TextView) v.findViewById(R.id.item_name);
			holder.checkBox = (CheckBox) v.findViewById(R.id.item_checkbox);
			v.setTag(holder);
		} else {
			holder = (AppViewHolder) v.getTag();
		}

		// Final so the click listener can capture it; each bind installs a new listener bound to
		// the app now shown in the row.
		final AppInfoModel appInfo = apps.get(position);

		// Takes the box's new state into the model, redraws the list, then stores it under the
		// app's package name.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appInfo.setChecked(((CheckBox) v).isChecked());
				
				AppListAdapter.this.notifyDataSetChanged();
				PrefUtil.putBoolean(context, appInfo.getPackageName(), appInfo.isChecked());
			}
		});

		holder.icon.setImageDrawable(appInfo.getIcon());
		holder.nameView.setText(appInfo.getName());
		// The model's flag is only the fallback when no preference exists for this package name.
		holder.checkBox.setChecked(PrefUtil.getBoolean(context, appInfo.getPackageName(),
				appInfo.isChecked()));

		return v;
	}

	class AppViewHolder {
		ImageView icon;
		TextView nameView;
		CheckBox checkBox;

	}

}
