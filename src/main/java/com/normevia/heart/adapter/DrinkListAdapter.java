/*
 * Shows drink reminders as rows with a content area on the left (time, date, text and an enable
 * checkbox) and a right area whose width is set in pixels from itemWidth. Toggling the checkbox
 * writes the enable flag through DrinkDao and asks the DAO to refresh. Tapping the right area
 * first calls the click listener, then deletes the record through the DAO. The list is held by
 * reference and never modified here, so the caller must update it and notify the adapter.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.dao.DrinkDao;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.List;

public class DrinkListAdapter extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * This is the caller's list itself, so later changes to it show up on the next refresh.
     */
    private List<TbV3DrinkModel> drinks = null;
    private Context context = null;
    private int itemWidth = 0;
    /**
     * The listener interface is borrowed from TargetSettingAdapter.
     */
    private TargetSettingAdapter.OnItemClickListener clickListener = null;
    private boolean use24Hour;

    public DrinkListAdapter(Context context, List<TbV3DrinkModel> drinks, int width, TargetSettingAdapter.OnItemClickListener listener, boolean use24Hour) {
        super();
        this.drinks = drinks;
        this.context = context;
        this.itemWidth = width;
        this.clickListener = listener;
        this.use24Hour = use24Hour;
    }

    /**
     * Stores 1 for enabled and 0 for disabled, persists the model, then asks DrinkDao to refresh
     * its drinks.
     */
    private void setDrinkEnabled(TbV3DrinkModel mind, boolean enable) {
        mind.setEnable(enable ? 1 : 0);
        DrinkDao.getInstance().updateDrink(mind);
        DrinkDao.getInstance().refreshDrinks();
    }

    @Override
    public int getCount() {
        return drinks.size();
    }

    @Override
    public Object getItem(int position) {
        return drinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("kkkkyyy", "getView: "+drinks.toString());

        DrinkViewHolder holder = null;
        if (convertView == null) {
            holder = new DrinkViewHolder();
            // Inflating with a null parent drops the layout_* attributes of the root, so only the
            // params set below shape the row halves.
            convertView = LayoutInflater.from(ZeronerMyApplication.getInstance()).inflate(R.layout.ui_drink_list_item, null);
            holder.enableCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvPushTitle);
            holder.contentText = (TextView) convertView.findViewById(R.id.tvPushContent);
            holder.amPmText = (TextView) convertView.findViewById(R.id.aPTime);
            holder.rightView = convertView.findViewById(R.id.item_right);
            // The listener is attached once per inflated view. It also fires when getView calls
            // setChecked on a recycled row whose state differs, and it then writes that model's
            // stored value back through the DAO.
            holder.enableCheckBox.setOnCheckedChangeListener(this);
            holder.leftView = convertView.findViewById(R.id.item_left);
            convertView.setTag(holder);
        } else {
            holder = (DrinkViewHolder) convertView.getTag();
        }

        final TbV3DrinkModel model = drinks.get(position);
        // 右侧删除按钮
        LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.leftView.setLayoutParams(leftParam);
        LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.rightView.setLayoutParams(rightParam);
        // The position is read back from the tag at click time instead of from the bind.
        holder.rightView.setTag(position);
        // A new listener replaces the previous one on each bind, so the captured model is always
        // the one currently shown in this row.
        holder.rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    int position = (Integer) v.getTag();
                    clickListener.onItemClick2(v, position);
                    DrinkDao.getInstance().deleteDrink(model);
                    DrinkDao.getInstance().refreshDrinks();

                }
            }
        });

        // The tag must be set before setChecked below, so any callback that triggers applies to
        // this row's model and not to the row the view showed before.
        holder.enableCheckBox.setTag(model);

        String showTime;
        // 24小时制
        if (use24Hour) {
            // INVISIBLE keeps the space of the AM/PM label, so the time stays aligned between both
            // modes.
            holder.amPmText.setVisibility(View.INVISIBLE);
            showTime = HeartUtils.formatTwoDigits(model.getHour()) + ":";

            // Minutes from 0 to 9 get a leading zero, so 5 minutes shows as "05".
            if (model.getMinute() >= 0 && model.getMinute() < 10) {
                showTime += ("0" + model.getMinute());
            } else {
                showTime += model.getMinute();
            }
        }
        // 12小时制
        else {
            holder.amPmText.setVisibility(View.VISIBLE);
            holder.amPmText.setText("AM");
            // Converts to a 12-hour clock: hour 0 shows "12" AM, 9 shows "09" AM, 12 shows "12" PM
            // and 13 shows "01" PM.
            int showKey = model.getHour();
            if (showKey >= 12) {
                holder.amPmText.setText("PM");
                showKey = (showKey == 12 ? 12 : (showKey - 12));
            }

            String hourSt = "";
            if (showKey == 0) {
                hourSt = "12";
            } else {
                if (showKey < 10) {
                    hourSt = "0" + showKey;
                } else {
                    hourSt = showKey + "";
                }
            }
            showTime = hourSt + ":";
            if (model.getMinute() >= 0 && model.getMinute() < 10) {
                showTime += ("0" + model.getMinute());
            } else {
                showTime += model.getMinute();
            }
        }

        holder.timeText.setText(showTime);

        if (model.getEnable() == 1) {
            holder.enableCheckBox.setChecked(true);
        } else {
            holder.enableCheckBox.setChecked(false);
        }
        // Month and day are not padded, so single-digit values print as one digit.
        holder.dateText.setText(model.getYear() + "-" + model.getMonth() + "-" + model.getDay());
        holder.contentText.setText(HeartUtils.defaultIfEmpty(model.getPushContent(), ""));
        return convertView;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.checkBox) {
            // Ignores changes from a checkbox that carries no drink model in its tag.
            if (buttonView.getTag() == null || !(buttonView.getTag()instanceof TbV3DrinkModel)) {
                return;
            }
            setDrinkEnabled((TbV3DrinkModel)buttonView.getTag(), isChecked);
        }
    }

    class DrinkViewHolder {
        CheckBox enableCheckBox;
        TextView timeText;
        TextView dateText;
        TextView amPmText;
        TextView contentText;
        View rightView;
        View leftView;
    }
}
