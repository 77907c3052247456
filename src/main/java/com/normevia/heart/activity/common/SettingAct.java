/*
 * Hosts one fragment in the layout container: a BraceletDeviceListFragment when the launching
 * intent has the "TAG_DEVICE_LIST" extra, otherwise SettingFragment. Activity results are passed
 * on to the SettingFragment instance.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.fragment.main.BraceletDeviceListFragment;
import com.normevia.heart.fragment.main.SettingFragment;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_setting)
public class SettingAct extends PELMENEXBaseAct {

    /**
     * Created in initView even when the device list is shown, so onActivityResult always has a
     * target.
     */
    private SettingFragment settingFragment;

    @Override
    public void handNotification(INotification arg0) {

    }

    @Override
    public void handleException(SoftException arg0) {

    }

    @Override
    public void initView(View arg0, Bundle arg1) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();// 得到一个
        if (settingFragment == null) {
            settingFragment = new SettingFragment();
        }
        // Opened from the device card it holds the stored bands instead.
        transaction.replace(R.id.layout, getIntent().hasExtra("TAG_DEVICE_LIST") ? new BraceletDeviceListFragment() : settingFragment, "setting");
        // Replacing under the tag "setting" removes whatever fragment the container held before.
        transaction.commit();// 提交事务
    }

    @Override
    public String[] listNotificationInterests() {
        // No interests, so handNotification receives nothing here.
        return new String[]{};
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to settingFragment even when the device-list fragment is the one on screen.
        if (settingFragment != null) {
            settingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
