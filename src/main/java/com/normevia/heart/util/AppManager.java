package com.normevia.heart.util;

import com.normevia.heart.activity.common.PELMENEXBaseAct;

import java.util.ArrayList;

/**
 * Closes the screens the app keeps in ZeronerMyApplication.getActivities().
 */
public class AppManager {

    private static AppManager instance;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Finishes every kept screen that is not already finishing.
     */
    public void finishActivities() {
        ArrayList<PELMENEXBaseAct> activities = new ArrayList<PELMENEXBaseAct>(
                ZeronerMyApplication.getInstance().getActivities());
        for (PELMENEXBaseAct activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every kept screen and empties the list.
     */
    public void clearStack() {
        finishActivities();
        ZeronerMyApplication.getInstance().getActivities().clear();
    }
}
