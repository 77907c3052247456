/*
 * Paints colour strips behind a translucent status bar and navigation bar. The constructor reads
 * the window flags once and adds both strips, hidden, to the decor view. A strip is shown only
 * when its enable call passes true and its translucent flag was already set when the helper was
 * built, so build the helper after the activity sets those flags. Colours can be set at any time,
 * whether or not the strip is showing.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 透明状态栏/导航栏下面的着色条：在窗口根布局的顶部和底部各放一条与系统栏等高的View，
 * 颜色取自资源id，0表示不着色。窗口没有设成透明的那条系统栏不着色（内容不在它下面）。
 */
public class StatusBarHelper {

    private final View statusBarView;
    private final View navBarView;
    private final boolean statusTranslucent;
    private final boolean navTranslucent;

    public StatusBarHelper(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        statusTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        navTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        statusBarView = addBar(activity, decorView, systemBarHeight(activity, "status_bar_height"), Gravity.TOP);
        navBarView = addBar(activity, decorView, systemBarHeight(activity, "navigation_bar_height"), Gravity.BOTTOM);
    }

    private static int systemBarHeight(Activity activity, String name) {
        Resources res = activity.getResources();
        // getIdentifier looks the platform dimension up by name in the android package and returns
        // 0 when it is absent, so the strip then gets height 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static View addBar(Activity activity, ViewGroup decorView, int height, int gravity) {
        View bar = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        // The decor view lays its children out as a FrameLayout, so this gravity pins one strip to
        // the top edge and the other to the bottom.
        params.gravity = gravity;
        bar.setLayoutParams(params);
        bar.setVisibility(View.GONE);
        decorView.addView(bar);
        return bar;
    }

    private static void setColor(View bar, int colorRes) {
        // Resource id 0 means no colour: the background becomes 0, which is fully transparent
        // ARGB.
        if (colorRes == 0) {
            bar.setBackgroundColor(0);
        } else {
            bar.setBackgroundColor(bar.getResources().getColor(colorRes));
        }
    }

    public void setStatusBarEnabled(boolean enabled) {
        statusBarView.setVisibility(enabled && statusTranslucent ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarColor(int colorRes) {
        setColor(statusBarView, colorRes);
    }

    public void setNavBarEnabled(boolean enabled) {
        navBarView.setVisibility(enabled && navTranslucent ? View.VISIBLE : View.GONE);
    }

    public void setNavBarColor(int colorRes) {
        setColor(navBarView, colorRes);
    }
}
