/*
 * Full-screen host for a CameraFragment, placed into the R.id.layout container when the view is
 * built; every notification, exception and registration hook is left empty.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.fragment.main.CameraFragment;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_camera)
public class CameraAct extends PELMENEXBaseAct{

    /**
     * Kept across initView calls on the same instance, so a repeated call puts the same fragment
     * object back.
     */
    private CameraFragment camerFragment;

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handNotification(INotification inotification) {

    }

    @Override
    public void handleException(SoftException e) {
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        if(camerFragment == null) {
             camerFragment = new CameraFragment();
        }
        // replace removes whatever fragment the container holds and tags this one as camera.
        fragmentManager.replace(R.id.layout, camerFragment, "camera");
        fragmentManager.commit();
    }
}
