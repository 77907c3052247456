/*
 * Shows the stored drink reminders in a swipeable list and keeps the watch's schedules in step
 * with the local store. onResume reloads the list from DrinkDao every time the screen comes back,
 * so changes made in AddDrinkAct show up on return. Tapping a row opens AddDrinkAct with that
 * model, and the header button opens it with no model. The swipe action deletes one reminder on
 * the device and in storage, and clear-all wipes both. drinkList is cleared and refilled in place
 * before each notifyDataSetChanged call.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.DrinkListAdapter;
import com.normevia.heart.adapter.TargetSettingAdapter;
import com.normevia.heart.dao.DrinkDao;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.ui.SwipeListView;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.List;

import com.pelmenex.android_pelmenex_ble.ble.BleController;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * Handles three kinds of input: toolbar buttons arrive in onClick, row taps in onItemClick, and
 * the row's swipe action in onItemClick2, which is reached because this activity is passed to the
 * adapter as its listener.
 */
@ELayout(Layout = R.layout.activity_drink_list)
public class DrinkListAct extends PELMENEXBaseAct implements View.OnClickListener,AdapterView.OnItemClickListener,TargetSettingAdapter.OnItemClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    @EWidget(id = R.id.title)
    private TextView titleView;

    @EWidget(id = R.id.tvRight)
    private TextView rightView;

    @EWidget(id = R.id.clearall)
    private TextView clearAllView;
    @EWidget(id = R.id.listView)
    private SwipeListView listView;
    /**
     * Created in initView; any list refresh must be followed by notifyDataSetChanged on this
     * adapter.
     */
    private DrinkListAdapter drinkAdapter = null;

    /**
     * In-memory copy of the drinks from the last query; onItemClick2 indexes into it by the
     * adapter position.
     */
    private List<TbV3DrinkModel> drinkList=null;
    BleController bleController = BleController.getInstance(ZeronerMyApplication.getInstance());

    @Override
    public void initView(View rootView, Bundle savedBundle) {
        drinkList= new ArrayList<TbV3DrinkModel>();
        // The time format comes from the "target_hour" flag stored under the bound device id, with
        // an empty id when none is bound; it is handed to the adapter for row display.
        boolean use24Hour = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), ""), "target_hour");
        // The swipe-revealed width of the list is passed in so the adapter can size each row's
        // hidden right view to match.
        drinkAdapter = new DrinkListAdapter(this, drinkList, listView.getRightViewWidth(),this,use24Hour);
        listView.setAdapter(drinkAdapter);
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Locales whose country code ends in "ES" get the smaller title size (6 rather than 7,
        // converted by spToPx), so the longer title text fits.
        if (getResources().getConfiguration().locale.getCountry().endsWith("ES")) {
            titleView.setTextSize(HeartUtils.spToPx(this, 6));
        } else {
            titleView.setTextSize(HeartUtils.spToPx(this, 7));
        }
        titleView.setText(R.string.push_drink);
        rightView.setText(R.string.add_drink);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(this);
        clearAllView.setOnClickListener(this);
    }

    /**
     * Empties drinkList, then refills it from DrinkDao; if the query returns null the list simply
     * stays empty, and the adapter is notified in either case.
     */
    private void loadData() {
        if(drinkList != null){
            drinkList.clear();
            Log.d("loadData", "loadData1: " + drinkList);
        }
        List<TbV3DrinkModel> drinksQuery = DrinkDao.getInstance().queryDrinks(2);
        Log.d("loadData", "loadData666: " + drinksQuery);
        if(drinksQuery != null){
            drinkList.addAll(drinksQuery);
            Log.d("loadData", "loadData2: " + drinkList);
        }
        drinkAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.tvRight:
                Intent intent = new Intent(this, AddDrinkAct.class);
                startActivity(intent);
                break;
            case R.id.goBack:
               finish();
                break;
            // Clears storage first, then the watch's schedules over BLE, then the on-screen list,
            // so storage, device and UI all end empty.
            case R.id.clearall:
                DrinkDao.getInstance().deleteAllDrinks();
                bleController.clearAllSchedules();
                drinkList.clear();
                drinkAdapter.notifyDataSetChanged();
                showToast(R.string.clear_success);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The model comes from the adapter at the tapped position; a null item opens nothing.
        // Passing it under "data_value" is what tells this tap apart from the add button, which
        // starts AddDrinkAct with no extra.
        TbV3DrinkModel tbV3DrinkModel = (TbV3DrinkModel) parent.getItemAtPosition(position);
        if(tbV3DrinkModel!=null){
            Intent intent = new Intent(this, AddDrinkAct.class);
            intent.putExtra("data_value",tbV3DrinkModel);
            startActivity(intent);
        }
    }
    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void onItemClick2(View view, int position) {
        // The bounds check drops positions that no longer exist, e.g. after the list was cleared
        // while a row was still swiped open.
        if (position >= 0 && position < drinkList.size()) {
            listView.hideRightView();
            TbV3DrinkModel drinkModel = drinkList.get(position);
            // The watch finds the schedule by its year, month, day, hour and minute, so these
            // fields are sent before the local row is removed.
            bleController.sendScheduleDelete(drinkModel.getYear(), drinkModel.getMonth(),
                    drinkModel.getDay(), drinkModel.getHour(), drinkModel.getMinute());
            DrinkDao.getInstance().deleteDrink(drinkModel);
            // After deleting, the DAO is refreshed and loadData re-queries, so the shown list
            // matches storage rather than being edited by hand.
            DrinkDao.getInstance().refreshDrinks();

            loadData();

        }
    }

    /**
     * Reloading here also picks up reminders added or edited in AddDrinkAct once that screen
     * closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }
}
