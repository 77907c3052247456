/*
 * Shows activity records as pages of a ViewPager, together with a total calorie line and up to
 * five sport icons. Data arrive in pages: sendData posts CMD_GET_ACTIVITY_DATA with an offset and
 * firstLoadId, and the RES_GET_ACTIVITY_DATA reply is appended to the lists and handed to the
 * adapter by refresh. The I3 model is judged by mDataListOfI3 and other models by mDataList.
 * resultData clears both lists and restarts from offset 0; it runs on creation, on every resume,
 * after pull-to-refresh, and on the public reload and same-day update notifications. Selecting a
 * page near the end of the loaded ones requests the next page.
 */
package com.normevia.heart.fragment.main;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.TargetSetting;
import com.normevia.heart.adapter.ActivityAdapter;
import com.normevia.heart.adapter.ActivityViewPager;
import com.normevia.heart.adapter.ScalePageTransformer;
import com.normevia.heart.command.ActivityDataCmd;
import com.normevia.heart.model.SportNewSelection;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.CircleRefreshLayout;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportNewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_activity)
public class ActivityFragment extends PELMENEXBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        CircleRefreshLayout.RefreshListener {
    @EWidget(id = R.id.refresh_layout)
    private CircleRefreshLayout refreshLayout;
    @EWidget(id = R.id.btnAdd)
    private Button btnAdd;
    @EWidget(id = R.id.total_Calorie)
    private TextView totalCalorie;
    @EWidget(id = R.id.page_container)
    private RelativeLayout mPageContainer;
    @EWidget(id = R.id.viewpager)
    private ActivityViewPager viewPager;
    private ActivityAdapter adapter;
    @EWidget(id = R.id.img1)
    private ImageView img1;
    @EWidget(id = R.id.img2)
    private ImageView img2;
    @EWidget(id = R.id.img3)
    private ImageView img3;
    @EWidget(id = R.id.img4)
    private ImageView img4;
    @EWidget(id = R.id.img5)
    private ImageView img5;
    @EWidget(id = R.id.layout_null_activity)
    private RelativeLayout layoutNull;
    private ArrayList<TbV3SportModel> mDataList = null;
    private ArrayList<TbV3SportModel> mDataListOfI6 = null;
    private ArrayList<TbV3SportTotalModel> mDataListOfI3 = null;
    private int offset = 0;
    /**
     * Index of the selected page; refresh re-selects page 0 only while this is still 0.
     */
    private int currentPage = 0;
    /**
     * Set to 0 by each reset, then set from the first reply that carries a positive id, and sent
     * with every later page request.
     */
    private int firstLoadId = 0;
    private List<ImageView> listImag = new ArrayList<ImageView>();
    /**
     * Both the appends to the lists and the adapter's setData run under this lock, so they never
     * run at the same time.
     */
    private final String lock = "data_list_lock";

    @Override
    public void initView(View parent, Bundle savedInstanceState) {
        // Icons are filled in this order: the first sport goes to img3, the second to img2, then
        // img4, img1 and img5.
        listImag.add(img3);
        listImag.add(img2);
        listImag.add(img4);
        listImag.add(img1);
        listImag.add(img5);
        initBtn();
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnClickListener(this);
        // A 1 ms duration turns the page container, and below it the empty-data layout, by 180
        // degrees almost at once, so both are shown rotated from the start.
        final ObjectAnimator rotation = ObjectAnimator.ofFloat(mPageContainer, "rotation", new float[]{0.0f, 180.0f});
        rotation.setDuration(1L);
        rotation.start();
        final ObjectAnimator rotation2 = ObjectAnimator.ofFloat(layoutNull, "rotation", new float[]{0.0f, 180.0f});
        rotation2.setDuration(1L);
        rotation2.start();
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        // Touches on the surrounding container are passed to the pager, so swipes outside the
        // visible page also change pages.
        mPageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });
        viewPager.setOnPageChangeListener(this);
        initAdapter();
        this.resultData();
    }

    private void initBtn() {
        // On the I3 model the add button is hidden and gets no click listener; a reload runs
        // initBtn again, so the button follows a change of model.
        if (HeartUtils.isI3Model()) {
            this.btnAdd.setVisibility(View.GONE);
        } else {
            this.btnAdd.setVisibility(View.VISIBLE);
            this.btnAdd.setOnClickListener(this);
        }
    }


    @Override
    public void registNotifications() {
        registNotification("CMD_GET_ACTIVITY_DATA", new ActivityDataCmd());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handNotification(final INotification notification) {
        if ("RES_GET_ACTIVITY_DATA".equals(notification.getName())) {
            try {
                final HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
                // A missing data_value makes the unboxing throw inside the try; the reply is then
                // dropped, and only the finally block runs.
                final int anInt = (Integer) map.get("data_value");
                if (map.containsKey("sportCalories") && map.get("sportCalories") != null) {
                    final double sportCalories = (Double) map.get("sportCalories");
                    // Calories are truncated, not rounded, e.g. 152.9 shows as 152.
                    this.totalCalorie.setText(this.getString(R.string.calerie, (int) sportCalories + " "));
                }
                if (map.containsKey("sportNewTypeArrayList") && map.get("sportNewTypeArrayList") != null) {
                    final ArrayList<SportNewSelection> list = (ArrayList<SportNewSelection>) map.get("sportNewTypeArrayList");
                    // An empty or missing list leaves the icons as they were; otherwise all icons
                    // are hidden first and only the first list.size() are shown again.
                    if (list != null && list.size() != 0) {
                        for (int j = 0; j < this.listImag.size(); ++j) {
                            this.listImag.get(j).setVisibility(View.INVISIBLE);
                        }
                        for (int k = 0; k < list.size(); ++k) {
                            final SportNewSelection selection = list.get(k);
                            final SportNewType sportNewType = selection.getSportType();
                            this.listImag.get(k).setVisibility(View.VISIBLE);
                            HeartUtils.setSportIcon(this.listImag.get(k), sportNewType.getSportRes());
                            if (selection.isChecked()) {
                                Log.d("beautiful", ": " + selection.getSportType());
                            }
                        }
                    }
                }
                // Only a positive id replaces firstLoadId, so a reply with 0 or a negative id
                // keeps the value from earlier pages.
                if (map.get("firstLoadId") != null) {
                    final int id = (Integer) map.get("firstLoadId");
                    if (id > 0) {
                        firstLoadId = id;
                    }
                }
                if (map.get("dataList") != null) {
                    final ArrayList<TbV3SportModel> tempList = (ArrayList<TbV3SportModel>) map.get("dataList");
                    // Both names refer to the same list object; generic casts are not checked at
                    // runtime, so its elements are what get appended to either list.
                    final ArrayList<TbV3SportTotalModel> sportList = (ArrayList<TbV3SportTotalModel>) map.get("dataList");
                    synchronized (lock) {
                        // data_value is the offset the reply answers, and a list takes the
                        // elements only when that offset equals its current size. After a reset to
                        // 0, a late reply for offset 10 is therefore ignored, while one for offset
                        // 0 is appended.
                        if (anInt == mDataList.size()) {
                            this.mDataList.addAll(tempList);
                        }
                        if (anInt == this.mDataListOfI3.size()) {
                            this.mDataListOfI3.addAll(sportList);
                        }
                    }
                    // Which list decides the empty-data layout depends on the model: mDataList for
                    // non-I3 devices, mDataListOfI3 for I3.
                    if (this.mDataList.size() == 0 && !HeartUtils.isI3Model()) {
                        this.layoutNull.setVisibility(View.VISIBLE);
                    } else if (this.mDataListOfI3.size() == 0 && HeartUtils.isI3Model()) {
                        this.layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        this.layoutNull.setVisibility(View.GONE);
                    }
                    this.layoutNull.invalidate();
                    // The pager is rebuilt only when the reply brought at least one record.
                    if (tempList.size() > 0 || sportList.size() > 0) {
                        this.refresh();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Stops the pull indicator for every reply of this kind, including one whose
                // parsing threw.
                refreshLayout.finishRefreshing();
            }
            return;
        }
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                // 重新加载全部数据
                case 1048599: {
                    // resultData builds yet another adapter through initAdapter, so after this
                    // case the pager holds the adapter made there.
                    this.adapter = new ActivityAdapter(this.getActivity());
                    this.viewPager.setAdapter(this.adapter);
                    this.resultData();
                    this.initBtn();
                    break;
                }
                // 当天数据有更新时重新请求
                case 1048625: {
                    if (notification.getObj() instanceof HashMap) {
                        final HashMap<String, Object> map2 = (HashMap<String, Object>) notification.getObj();
                        // The notification's date must equal today's as an eight-digit yyyyMMdd
                        // string; other days are ignored.
                        final String format = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
                        if (map2.get("date").toString().equals(format)) {
                            // The reload waits 500 ms and is skipped if the fragment is no longer
                            // visible by then.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ActivityFragment.this.isVisible()) {
                                        ActivityFragment.this.resultData();
                                    }
                                }
                            }, 500L);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 发送查询数据请求
     *
     * @param offset 索引号
     */
    private void sendData(final int offset) {
        try {
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("offset", offset);
            // Sent with every page request: 0 for the first request after a reset, then the id
            // taken from a reply.
            params.put("firstLoadId", this.firstLoadId);
            this.sendNotification(new Notification("CMD_GET_ACTIVITY_DATA", this.mediatorName, params));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重置数据
     */
    private void resultData() {
        // initAdapter already replaces both lists; the next lines replace them again and reset the
        // counters before the request for offset 0.
        this.initAdapter();
        this.mDataList = new ArrayList<>();
        this.mDataListOfI3 = new ArrayList<>();
        this.offset = 0;
        this.currentPage = 0;
        this.firstLoadId = 0;
        this.sendData(this.offset);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen reloads from the first page and discards the pages loaded
        // before.
        this.resultData();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                startActivity(new Intent(getActivity(), TargetSetting.class));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        this.currentPage = position;
        Log.d("8888", "onPageSelected: " + position);
        Log.d("8888", "mDataList size: " + this.mDataList.size());
        // More data is requested only once at least 10 records exist and the selected page is
        // within two of the end. With 10 records, page 8 gives 8 + 2 = 10, which is not below 10,
        // so offset 10 is requested; page 7 gives 9 and returns. Only mDataList is counted, also
        // on the I3 model.
        if (this.mDataList.size() < 10 || position + 2 < this.mDataList.size()) {
            return;
        }
        this.sendData(this.mDataList.size());
    }

    @Override
    public void onRefreshComplete() {
    }

    private void refresh() {
        if (HeartUtils.isI3Model()) {
            // The offscreen limit equals the record count, so every loaded page stays alive in the
            // pager.
            this.viewPager.setOffscreenPageLimit(this.mDataListOfI3.size());
        } else {
            this.viewPager.setOffscreenPageLimit(this.mDataList.size());
        }
        synchronized (lock) {
            this.adapter.setData(this.mDataList, this.mDataListOfI3);
        }
        // Only while still on the first page: moving to page 1 and back to 0 re-selects the first
        // page, and each setCurrentItem reports onPageSelected, which leaves currentPage at 0.
        if (this.currentPage == 0 && (this.mDataList.size() > 0 || this.mDataListOfI3.size() > 0)) {
            this.viewPager.setCurrentItem(1);
            this.viewPager.setCurrentItem(0);
            this.viewPager.invalidate();
        }

    }

    private void initAdapter() {
        this.adapter = new ActivityAdapter(this.getActivity());
        this.viewPager.setAdapter(this.adapter);
        this.mDataList = new ArrayList<>();
        this.mDataListOfI3 = new ArrayList<>();
    }

    @Override
    public void onRefresh() {
        // Waits three seconds before reloading, then hides the pull indicator; the reply's finally
        // block hides it again when the reply arrives.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityFragment.this.resultData();
                ActivityFragment.this.refreshLayout.finishRefreshing();
            }
        }, 3000L);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void removeNotifications() {
        this.removeNotification("CMD_GET_ACTIVITY_DATA");
    }

    @Override
    public String[] listNotificationInterests() {
        // Only these two notification names reach handNotification; the command name is registered
        // in registNotifications and removed in removeNotifications.
        return new String[]{
                "RES_GET_ACTIVITY_DATA",
                "RES_PROJECT_PUBLIC"
        };
    }
}
