/*
 * Loads recent activity records on a background worker and posts them back as
 * RES_GET_ACTIVITY_DATA. The request object must be a map with Integer offset and firstLoadId
 * entries, and run builds a reply map from them. handleCompleted sends whatever it receives to the
 * mediator named by the notification saved in excute, so excute must come first.
 */
package com.normevia.heart.command;

import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.SportNewSelection;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 获取活动数据Cmd
 */
public class ActivityDataCmd extends ComplexCmd {

    private INotification notification;

    @Override
    public void excute(final INotification notification) {
    	this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread() {

            @Override
            public Object run(Object obj) {
                HashMap<String, Object> body = new HashMap<String, Object>();
                try {
                	HashMap<String, Object> mPar = (HashMap)notification.getObj();
                    // A missing or non-Integer value throws before anything is put, so the catch
                    // below returns an empty map.
                    int mSportDuration = (Integer) mPar.get("offset");
                	int firstLoadId = (Integer) mPar.get("firstLoadId");
                    List mTbSportList;
                	// The two branches return different element types, so each cast on the first
                	// row matches its own branch.
                	if(HeartUtils.isI3Model()){
                		mTbSportList = SportDataManager.getInstance().getRecentSportTotals(mSportDuration, firstLoadId);
                		// Echoed only for the first page when it has rows: offset 0 with a first
                		// row of id 57 gives 57, while offset 3 or an empty list gives 0.
                		if(mSportDuration == 0 && mTbSportList != null && mTbSportList.size() > 0){
                			body.put("firstLoadId", ((TbV3SportTotalModel)mTbSportList.get(0)).getId());
                		}else{
                			body.put("firstLoadId", 0);
                		}
                    }else {
                        mTbSportList = SportDataManager.getInstance().getRecentSports(mSportDuration, firstLoadId);
                    	if(mSportDuration == 0 && mTbSportList != null && mTbSportList.size() > 0){
                			body.put("firstLoadId", ((TbV3SportModel)mTbSportList.get(0)).getId());
                		}else{
                			body.put("firstLoadId", 0);
                		}
                    }
                    body.put("data_value", mSportDuration);
                    // dataList is left out when the query returns null, so readers must treat a
                    // missing key as no data.
                    if(mTbSportList != null)
                        body.put("dataList", mTbSportList);
                    if (mSportDuration == 0) {
                        //获取运动消耗的卡路里
                        Session session = ZeronerMyApplication.getInstance().getSession();
                        double mCalories = SportTotalDao.getInstance().getTodayTotal(
                                session.getUid(), session.getBluetoothDeviceId(), SportType.SPORT_CALORIE);
                        body.put("sportCalories", mCalories);

                        //获取已达到过的运动目标
                        ArrayList<SportNewSelection> sportTypeArrayList = SportDataManager.getInstance().getAchievedGoals();
                        //获取运动类型列表
                        ArrayList<SportNewSelection> nowSportTypeArrayList = SportGroupDao.getInstance().findTodayItems();
                        for(SportNewSelection nowSportType : nowSportTypeArrayList){//标记已达到过运动目标的运动类型
                            for(SportNewSelection sportType : sportTypeArrayList){
                                // A today item becomes checked when any checked achieved goal has
                                // the same sport value; the break stops at the first match, and
                                // unmatched items keep their current state.
                                if(nowSportType.getSportType().getSportValue() == sportType.getSportType().getSportValue() && sportType.isChecked()){
                                    nowSportType.setChecked(true);
                                    break;
                                }
                            }
                        }

                        // The list is omitted rather than sent empty.
                        if(nowSportTypeArrayList.size() > 0){
                            body.put("sportNewTypeArrayList", nowSportTypeArrayList);
                        }
                    }
                } catch (Exception e) {
                    // Only printed; keys put before the failure stay in the returned map.
                    e.printStackTrace();
                }
                return body;
            }
        });
    }

    @Override
    public void handleCompleted(Object arg0) {
        addComplexResult(new Notification("RES_GET_ACTIVITY_DATA", notification.getMediatorName(), arg0));
    }

}
