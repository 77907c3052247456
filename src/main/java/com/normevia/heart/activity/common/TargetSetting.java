/*
 * Shows the user's sport goal groups for the current bluetooth device in a swipe list, under a
 * header that holds today's date and the summed daily calorie goal; the data is reloaded on every
 * resume. Tapping a row opens AddActivity with that group, and the right nav button opens it with
 * no group. A swipe action deletes a group and then sends the remaining groups for each affected
 * weekday in a notification and reloads reminders. Opening AddActivity and deleting need a
 * connected bracelet; otherwise a toast is shown.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.TargetSettingAdapter;
import com.normevia.heart.bluetooth.ReminderManager;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.ui.SwipeListView;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_target_setting)
public class TargetSetting extends PELMENEXBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TargetSettingAdapter.OnItemClickListener {

    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.tvRight)
    private TextView rightButton;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.listView)
    private SwipeListView swipeList;
    private View headerView = null;
    private TextView entropyView;
    private TextView dateView;

    /**
     * This is the same list instance the adapter holds; refreshView clears and refills it in place
     * so the adapter sees the changes.
     */
    private List<TbV3SportGroupModel> groups = null;
    private TargetSettingAdapter adapter = null;

    @Override
    public void handNotification(INotification notic) {

    }

    @Override
    public void handleException(SoftException se) {

    }

    /**
     * Deletes the group by id and refreshes the screen. Then, for each index that
     * HeartUtils.getSetBitIndexes finds in the group's weekRepeat, it loads the groups still
     * stored for that day and keys them by the day number as a string. Because the lookup runs
     * after the delete, the map holds only the remaining groups. Any exception is printed and
     * swallowed, so a failure partway leaves the row deleted with nothing sent.
     */
    private void deleteGroup(TbV3SportGroupModel group) {
        try {
            SportGroupDao.getInstance().deleteById(group.getId());
            refreshView();
            Session session = ZeronerMyApplication.getInstance().getSession();
            HashMap<String, List<TbV3SportGroupModel>> dataMap
                    = new HashMap<String, List<TbV3SportGroupModel>>();
            int weekRepeat = group.getWeekRepeat();
            ArrayList<Integer> week = HeartUtils.getSetBitIndexes(weekRepeat);
            for (int i = 0; week != null && i < week.size(); i++) {
                int day = week.get(i);
                List<TbV3SportGroupModel> list = SportGroupDao.getInstance()
                        .findByUserAndDay(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), day);
                dataMap.put(String.valueOf(day), list);
            }
            INotification syncMediator = new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                    1048629, dataMap);
            sendNotification(syncMediator);
            ReminderManager.getInstance().loadReminders(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{};
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {

    }


    @Override
    public void initView(View containerView, Bundle savedInstanceState) {
        this.titleView.setText(R.string.target_setting);
        this.rightButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        // The add button is hidden when HeartUtils.isI3Model() returns true.
        this.rightButton.setVisibility(HeartUtils.isI3Model() ? View.GONE : View.VISIBLE);
        this.rightButton.setBackgroundResource(R.drawable.nav_add);
        groups = new ArrayList<TbV3SportGroupModel>();
        // The adapter gets the list's right-view width and this activity as the callback that
        // receives onItemClick2.
        adapter = new TargetSettingAdapter(groups, TargetSetting.this, swipeList.getRightViewWidth(), this);
        headerView = LayoutInflater.from(this).inflate(R.layout.ui_target_setting_header, null);
        entropyView = (TextView) headerView.findViewById(R.id.tvSportEntroy);
        dateView = (TextView) headerView.findViewById(R.id.tvSportDate);
        // Adding the header moves list positions up by one, which onItemClick corrects for.
        this.swipeList.addHeaderView(headerView);
        this.swipeList.setAdapter(adapter);
        this.swipeList.setOnItemClickListener(this);
        this.swipeList.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                openAddActivity();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes edits made in AddActivity appear on return.
        refreshView();
    }

    private void refreshView() {
        Session session = ZeronerMyApplication.getInstance().getSession();
        // 设置日期
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int date = DateUtil2.getDateStyle();
        // The date is formatted in the style returned by DateUtil2.getDateStyle and is shown only
        // when formatting returns non-null.
        String showDay = DateUtil2.formatDate(DateUtil2.convertTime(
                System.currentTimeMillis(), 1), date);
        if (showDay != null) {
            this.dateView.setText(showDay);
        }
        List<TbV3SportGroupModel> groupData = SportGroupDao.getInstance()
                .findAllByUser(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        // If the DAO returns null, the old rows stay and reminders are not reloaded, but the
        // calorie sum and the adapter are still updated.
        if (groupData != null) {
            groups.clear();
            groups.addAll(groupData);
            ReminderManager.getInstance().loadReminders(this);
        }
        double goalCalorie = SportGroupDao.getInstance()
                .sumDailyGoalCalorie(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        entropyView.setText(getString(R.string.calerie, String.valueOf(goalCalorie) + " "));
        adapter.notifyDataSetChanged();
    }

    public void openAddActivity() {
        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
            changeView(AddActivity.class);
        } else {
            showToast(R.string.pelmenex_not_connect);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so it maps to index -1 and is ignored; row positions map to
        // groups by subtracting one.
        int index = position - 1;
        if (index >= 0 && index < groups.size()) {
            if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                TbV3SportGroupModel model = groups.get(index);
                Intent intent = new Intent(TargetSetting.this, AddActivity.class);
                intent.putExtra("mGroupModel", model);
                // AddActivity receives the group and flag 1 here; openAddActivity passes neither.
                intent.putExtra("flag", 1);
                Log.d("8888", "onItemClick: " + model);
                startActivity(intent);
            } else {
                showToast(R.string.pelmenex_not_connect);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes long presses, so they trigger nothing else.
        return true;
    }

    @Override
    public void onItemClick2(View view, int position) {
        // Positions from the adapter callback count groups only, with no header offset. The swiped
        // panel is closed before the group is checked.
        if (position >= 0 && position < groups.size()) {
            swipeList.hideRightView();
            TbV3SportGroupModel group = groups.get(position);
            // The first group is kept when its sport type is 1; a toast is shown instead of
            // deleting it.
            if (position == 0 && group.getSportType() == 1) {
                showToast(R.string.activity_last_step_not_delete);
            } else {
                if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                    deleteGroup(group);
                } else {
                    showToast(R.string.pelmenex_not_connect);
                }
            }
        }
    }
}
