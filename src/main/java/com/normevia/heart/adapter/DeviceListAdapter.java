/*
 * List adapter for bound bracelet devices, each row split into a left content view and a right
 * action view of fixed width. Each row shows the name, model, add time and an image, with string
 * resources shown when a field is empty. An enable value of 1 marks the device in use and shows
 * the setting label. Clicking the right view passes that row's position, read from its tag, to the
 * listener's onItemClick2.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;

import java.util.List;

import org.belveto.framework.controller.net.bitmap.FinalBitmap;
import org.belveto.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;

public class DeviceListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Built once in the constructor and shared by every row: images at 200 by 200 with the corner
	 * set to 200.
	 */
	private BitmapDisplayConfig displayConfig = null;

	private List<TbV3BraceletDeviceModel> devices;

	/**
	 * Width applied to the right view's layout params on every bind.
	 */
	private int rightWidth = 0;

	/**
	 * May be null, in which case clicks on the right view do nothing.
	 */
	private TargetSettingAdapter.OnItemClickListener clickListener = null;

	private FinalBitmap bitmapLoader;

	public DeviceListAdapter(List<TbV3BraceletDeviceModel> deviceList,
			Context ctx, int rightWidth, TargetSettingAdapter.OnItemClickListener clickListener) {
		super();
		this.context = ctx;
		this.devices = deviceList;
		this.rightWidth = rightWidth;
		this.clickListener = clickListener;
		bitmapLoader = FinalBitmap.create(ZeronerMyApplication.getInstance()
				.getApplicationContext());
		displayConfig = bitmapLoader.loadDefautConfig();
		displayConfig.setBitmapHeight(200);
		displayConfig.setBitmapWidth(200);
		displayConfig.setCornerPx(200);

	}

	@Override
	public int getCount() {
		return this.devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		DeviceViewHolder holder;
		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.ui_device_list_item, null);
			holder = new DeviceViewHolder();
			holder.leftView = v.findViewById(R.id.item_left);
			holder.rightView = v.findViewById(R.id.item_right);
			holder.deviceImage = (ImageView) v.findViewById(R.id.ivOval);
			holder.nameView = (TextView) v.findViewById(R.id.tvDeviceName);
			holder.modelView = (TextView) v.findViewById(R.id.tvDeviceXingHao);
			holder.timeView = (TextView) v.findViewById(R.id.tvDeviceTime);
			holder.statusView = (TextView) v.findViewById(R.id.tvDeviceSate);
			holder.setView = (TextView) v.findViewById(R.id.tvSet);
			v.setTag(holder);
		} else {
			holder = (DeviceViewHolder) v.getTag();
		}

		// Layout params are set again on every bind: the left view fills the row and the right
		// view gets rightWidth, so recycled rows keep the same split.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);

		holder.leftView.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(rightWidth,
				AbsListView.LayoutParams.MATCH_PARENT);

		holder.rightView.setLayoutParams(params);
		// The position travels in the view tag, so the listener reports whichever position the row
		// was last bound to, not the one it was created for.
		holder.rightView.setTag(position);
		holder.rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					Integer position = (Integer) v.getTag();
					clickListener.onItemClick2(v, position);
				}

			}
		});
		TbV3BraceletDeviceModel model = devices.get(position);
		holder.nameView.setText(HeartUtils.defaultIfEmpty(model.getBluetoothDeviceName(), context.getResources().getString(R.string.unbind_device)));
		holder.modelView.setText(HeartUtils.defaultIfEmpty(model.getBluetoothDeviceVersion(), context.getResources().getString(R.string.unknow_model)));
		// Only a non-empty path is passed to bitmapLoader; otherwise the bundled circle drawable
		// is set, which also replaces any image left over from a recycled row.
		if(!HeartUtils.isEmptyValue(model.getPath())){
			bitmapLoader.display(holder.deviceImage, HeartUtils.defaultIfEmpty(model
					.getPath(), ""), displayConfig);
		}else{
			holder.deviceImage.setImageResource(R.drawable.device_big_circle);
		}

		holder.timeView.setText(HeartUtils.defaultIfEmpty(model.getAddTime(), context.getResources().getString(R.string.unknow_time)));
		// The enable value is parsed with 0 as the default; only exactly 1 counts as in use, and
		// any other value clears the status text and hides the setting label.
		int enabled = HeartUtils.parseIntOrDefault(model.getEnable(), 0);
		if (enabled == 1) {
			holder.statusView.setText(R.string.using);
			holder.setView.setVisibility(View.VISIBLE);

		} else {
			holder.statusView.setText("");
			holder.setView.setVisibility(View.GONE);
		}
		return v;
	}

	class DeviceViewHolder {

		ImageView deviceImage;
		TextView nameView;
		TextView modelView;
		TextView timeView;
		TextView statusView;
		TextView setView;
		View leftView;
		View rightView;

	}

}
