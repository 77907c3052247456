/*
 * Runs a full-screen, three-page intro: a ViewPager over three prebuilt guide fragments, with
 * three dot views that mark the current page. onCreate sets the window to full screen and sets
 * fullScreen before calling super, so PELMENEXBaseAct's onCreate skips its status and nav bar
 * colouring. initView calls initGuidePages, which builds the fragment list, finds the dots,
 * installs the adapter and then attaches the page listener that updates the dots.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.normevia.heart.R;
import com.normevia.heart.fragment.guide.GuideOneFragment;
import com.normevia.heart.fragment.guide.GuideTreeFragment;
import com.normevia.heart.fragment.guide.GuideTwoFragment;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_guide)
public class GuideAct extends PELMENEXBaseAct {

    @EWidget(id = R.id.viewPager)
    private ViewPager viewPager;

    private int pageIndex = 0;

    private List<Fragment> fragments=null;

    /**
     * The three indicator dots, in page order; index i in this list belongs to page i.
     */
    private List<View> dotViews=null;

    /**
     * Must run after the layout is bound, since it uses viewPager and looks up the dot views with
     * findViewById.
     */
    public void initGuidePages() {
        fragments=new ArrayList<Fragment>();
        GuideOneFragment guide01       = GuideOneFragment.newInstance("guide01");
        Fragment guide02       = GuideTwoFragment.newInstance("guide02");
        GuideTreeFragment guide03       = GuideTreeFragment.newInstance("guide03");

        fragments.add(guide01);
        fragments.add(guide02);
        fragments.add(guide03);
        // The dots are looked up only the first time, so a later call reuses the same three views.
        if (dotViews == null) {
            dotViews = new ArrayList<View>();
            dotViews.add(findViewById(R.id.v_dot0));
            dotViews.add(findViewById(R.id.v_dot1));
            dotViews.add(findViewById(R.id.v_dot2));
        }
        // The adapter returns the prebuilt fragments by index, and getCount gives 3, which matches
        // the three dot branches in onPageSelected.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }
            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // The listener is attached after this call, so page 0 keeps the dot look from the layout
        // until the user first changes page.
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // All three dots are made visible, then only the selected page's dot gets the
                // green background. For example, i = 1 gives dot 1 green and dots 0 and 2 normal;
                // an index above 2 changes no backgrounds.
                dotViews.get(0).setVisibility(View.VISIBLE);
                dotViews.get(1).setVisibility(View.VISIBLE);
                dotViews.get(2).setVisibility(View.VISIBLE);
                if (i == 0) {
                    dotViews.get(0).setBackgroundResource(R.drawable.dot_focused_green);
                    dotViews.get(1).setBackgroundResource(R.drawable.dot_normal);
                    dotViews.get(2).setBackgroundResource(R.drawable.dot_normal);
                } else if (i == 1) {
                    dotViews.get(0).setBackgroundResource(R.drawable.dot_normal);
                    dotViews.get(1).setBackgroundResource(R.drawable.dot_focused_green);
                    dotViews.get(2).setBackgroundResource(R.drawable.dot_normal);
                } else if (i == 2) {
                    dotViews.get(0).setBackgroundResource(R.drawable.dot_normal);
                    dotViews.get(1).setBackgroundResource(R.drawable.dot_normal);
                    dotViews.get(2).setBackgroundResource(R.drawable.dot_focused_green);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * All page setup happens in initGuidePages, so it runs once per view creation.
     */
    @Override
    public void initView(View rootView, Bundle savedBundle) {
        initGuidePages();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void handleException(SoftException ex) {

    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }
    /**
     * The order matters: fullScreen and the no-title feature must be set before super.onCreate.
     * The base onCreate reads fullScreen, and requestWindowFeature has to run before any content
     * is added to the window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
