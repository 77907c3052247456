/*
 * List adapter for scanned wristbands, each row showing only the band's name. The list is held by
 * reference, so adding scan results to it and calling notifyDataSetChanged displays them.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.util.HeartUtils;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.util.ArrayList;

/**
 * @TODO 扫描腕带适配器
 *
 */
public class WristBandAdapter extends BaseAdapter {

	/**
	 * Positions map straight onto this list, and getItemId returns the position, so ids shift when
	 * entries are inserted or removed.
	 */
	private ArrayList<WristBand> bands;
	
	private Context context;
	
	public WristBandAdapter(Context c,ArrayList<WristBand> wristBands){
		super();
		this.context = c;
		this.bands = wristBands;
	}
	
	@Override
	public int getCount() {
		return bands.size();
	}

	@Override
	public Object getItem(int position) {
		return bands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		WristBandViewHolder holder;
		if(convertView == null){
			holder = new WristBandViewHolder();
			// Rows are inflated once and reused through the holder kept in the view tag, which
			// holds only the name view.
			v = LayoutInflater.from(context).inflate(R.layout.ui_device_bind_item, null);
			holder.nameView = (TextView) v.findViewById(R.id.deviceName);
			v.setTag(holder);
		}else{
			holder = (WristBandViewHolder) v.getTag();
		}
		WristBand band = bands.get(position);
		// A null entry leaves the row's text unchanged. An empty value from getName() shows
		// R.string.unknow instead.
		if(band != null){		
			holder.nameView.setText(HeartUtils.defaultIfEmpty(band.getName(), context.getResources().getString(R.string.unknow)));
		}
		return v;
	}
	
	class WristBandViewHolder{
		TextView nameView;
	}

}
