/*
 * Shows sport types with an icon and a name, and gives a gray background to each type that already
 * has a saved sport group for the current user. The groups are loaded once in the constructor, so
 * groups saved later change the highlighting only in a new adapter.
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
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.SportNewType;

import java.util.ArrayList;
import java.util.List;

public class SportTypeAdapter extends BaseAdapter {

	private SportNewType[] sportTypes = null;
	/**
	 * This value is replaced by the DAO result in the constructor and may be null there, as the
	 * check in getView allows.
	 */
	List<TbV3SportGroupModel> myModel = new ArrayList<TbV3SportGroupModel>();
	
    private Context context;
	public SportTypeAdapter(Context context, SportNewType[] sportTypes) {
		super();
		this.sportTypes = sportTypes;
        this.context = context;
        myModel= SportGroupDao.getInstance().findAllForCurrentUser();

	}

	@Override
	public int getCount() {
		// A null type array yields an empty list instead of an exception.
		return sportTypes == null ? 0 : sportTypes.length;
	}

	@Override
	public Object getItem(int position) {
		return sportTypes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SportTypeViewHolder sportTypeViewHolder = null;
		if (convertView == null) {
			sportTypeViewHolder = new SportTypeViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ui_sport_type_item, null);
			sportTypeViewHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.sportstypeitem);
			sportTypeViewHolder.iconView = (ImageView) convertView.findViewById(R.id.ivImageView);
			sportTypeViewHolder.nameText = (TextView) convertView.findViewById(R.id.tvValueName);
			convertView.setTag(sportTypeViewHolder);
		} else {
			sportTypeViewHolder = (SportTypeViewHolder) convertView.getTag();
		}
		SportNewType sportType = this.sportTypes[position];

		if(myModel!=null){
			// The normal background is set first, because a recycled row may still carry the
			// highlight from another type.
			sportTypeViewHolder.itemLayout.setBackgroundResource(R.drawable.shape_setting_normal_selector111);
			for(int i=0;i<myModel.size();i++){
				// A type is highlighted when any saved group has the same sport value.
				if(myModel.get(i).getSportType()==sportType.getSportValue()){
					sportTypeViewHolder.itemLayout.setBackgroundResource(R.color.gray_f1_bg);
					sportTypeViewHolder.itemLayout.invalidate();
				}
			}

		}
		
		sportTypeViewHolder.iconView.setImageResource(sportType.getSportRes());
		sportTypeViewHolder.nameText.setText(sportType.getSportName());
		return convertView;

	}
	
	class SportTypeViewHolder{
		LinearLayout itemLayout;
		ImageView iconView;
		TextView nameText;
	}

}
