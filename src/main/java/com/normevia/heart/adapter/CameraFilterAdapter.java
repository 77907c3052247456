/*
 * Adapter for camera filters. Each cell shows a preview resource, the filter name and a frame that
 * gets a red-stroke drawable only for the selected filter. It only reads FilterSetting values, so
 * changing the selection means updating the models and refreshing the adapter.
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
import com.normevia.heart.model.FilterSetting;

import java.util.ArrayList;

/**
 * 
 * @TODO 照相滤镜适配器
 */
public class CameraFilterAdapter extends BaseAdapter {

	private Context context;
	
	/**
	 * Held by reference; its order defines the positions, and item ids are those positions.
	 */
	private ArrayList<FilterSetting> filters;
	
	public CameraFilterAdapter(Context context,ArrayList<FilterSetting> filters){
		this.context = context;
		this.filters = filters;
	}
	
	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CameraFilterViewHolder holder;
		if(convertView == null){
			v = LayoutInflater.from(context).inflate(R.layout.ui_camera_item, null);
			holder = new CameraFilterViewHolder();
			holder.imageView = (ImageView) v.findViewById(R.id.ivCameraView);
			holder.frameLayout = (LinearLayout) v.findViewById(R.id.frameLayout);
			holder.filterName = (TextView) v.findViewById(R.id.tvImageFilter);
			v.setTag(holder);
		}else{
			holder = (CameraFilterViewHolder) v.getTag();
		}
		FilterSetting filter = filters.get(position);
		// getIntensity() is used as a drawable resource id for the preview's background.
		holder.imageView.setBackgroundResource(filter.getIntensity());
		holder.filterName.setText(filter.getName());
		// Both branches set a background, so a recycled cell never keeps the previous filter's
		// frame.
		if(filter.isSelected()){
			holder.frameLayout.setBackgroundResource(R.drawable.shape_red_stromke);
		}else{
			holder.frameLayout.setBackgroundResource(R.drawable.shape_translate);
		}
		return v;
	}
	
	class CameraFilterViewHolder{
		ImageView imageView;
		TextView filterName;
		LinearLayout frameLayout;
	}

}
