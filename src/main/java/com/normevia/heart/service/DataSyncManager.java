/*
 * Receives parsed bracelet packets through a lazily created singleton: day totals, sport segments,
 * sleep, heart rate, hourly heart rate, firmware info, key presses and power. Each packet is
 * stamped with the session's uid and device id, stored through the DAO singletons, and announced
 * with a public project notification so listeners can refresh. The sleep, sport, heart-rate and
 * hourly heart-rate saves, and the creation of a new day total, are skipped when the session has
 * no device id. A sport segment also feeds back into its day's total. saveSport stores the
 * segment, then updateDaySummary re-sums every segment of a past date through buildDaySummary and
 * writes the result through buildSportTotal. Dates travel as yyyyMMdd longs, and a date whose
 * year, month and day are all 0xff is replaced by the current calendar fields.
 */
package com.normevia.heart.service;

import android.util.Log;

import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.dao.HeartRateDataQuery;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.KeyActionHelper;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.CurrData_0x29;
import com.pelmenex.android_pelmenex_ble.model.FMdeviceInfo;
import com.pelmenex.android_pelmenex_ble.model.HeartRateDetial;
import com.pelmenex.android_pelmenex_ble.model.HeartRateParams;
import com.pelmenex.android_pelmenex_ble.model.KeyModel;
import com.pelmenex.android_pelmenex_ble.model.Power;
import com.pelmenex.android_pelmenex_ble.model.Result;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sleep_data;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sport_data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.Notification;

/**
 * 数据管理器,作为蓝牙返回数据处理接口,所有的数据由这里检查和保存.
 */

public class DataSyncManager {

    /**
     * Created on the first getInstance call; the private constructor leaves getInstance as the
     * only way to reach the manager.
     */
    private static DataSyncManager instance;

    private DataSyncManager() {
    }

    /**
     * 获取当前类的实例对象
     */
    public static DataSyncManager getInstance() {
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }


    /** 构建一个DAY_DATA */
    private CurrData_0x29 buildDaySummary(List<TbV3SportModel> sports) {
        // Starts a fresh day record with sport type 1 and zero totals, times, count and activity
        // time, then sums the segments. Year, month and day are taken from the last segment. An
        // empty list leaves the sums at 0 and the date fields unset.
        CurrData_0x29 data = new CurrData_0x29();
        try {
            data.setSportType(1);
            data.setTotalCalories(String.valueOf(0));
            data.setTotalSteps(String.valueOf(0));
            data.setStartTime(0);
            data.setEndTime(0);
            data.setCount(0);
            data.setActivityTime(0);
            int calorie = 0, step = 0, distance = 0;
            for (TbV3SportModel sport : sports) {
                data.setYear(sport.getYear());
                data.setMonth(sport.getMonth());
                data.setDay(sport.getDay());
                calorie += sport.getCalorie();
                // Step and distance come from each segment's parsed detail data, not from the
                // model's own fields.
                HashMap<String, Double> sportMap = SportDataManager.getInstance().parseDetailData(sport.getDetail_data());
                // The compound assignment adds a Double to an int and truncates the result. For
                // example, step 100 plus 50.7 gives 150. A missing key unboxes null and throws,
                // and the catch then returns the record without the sport sums set.
                step += sportMap.get("step");
                distance += sportMap.get("distance");
            }
            data.setSportCalories(String.valueOf(calorie));
            data.setSportDistances(String.valueOf(distance));
            data.setSportSteps(String.valueOf(step));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 用往日的分段数据更新日数据
     */
    private void updateDaySummary(final TbV3SportModel sport, Session session) {
        try {
            // Both values are yyyyMMdd numbers, so the comparison below matches only a segment
            // dated today by the device clock.
            final long date = sport.getDate();
            final long currentTime = HeartUtils.parseLongOrDefault(DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);
            //判断分时数据的日期是不是今天
            if (date != currentTime) {
                Logs.logPint("TAG", "开始使用往日的分段数据更新日数据:" + sport.getDate());

                // Reloads every stored segment of that date for this user and device, so the total
                // is rebuilt from the full set instead of being incremented.
                List<TbV3SportModel> sports = SportDataManager.getInstance().getSportDataFromTime(date, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                if (sports != null) {
                    TbV3SportTotalModel total = SportTotalDao.getInstance().findSportTotal(date, 1, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                    // With no stored total yet, one is created from the sum under sport type 1.
                    if (total == null) {
                        SportTotalDao.getInstance().saveSportTotal(buildSportTotal(total, buildDaySummary(sports), session));
                    } else {
                        double steps = HeartUtils.parseDoubleOrDefault(buildDaySummary(sports).getSportSteps(), 0);
                        double calories = HeartUtils.parseDoubleOrDefault(buildDaySummary(sports).getSportCalories(), 0);
                        double distances = HeartUtils.parseDoubleOrDefault(buildDaySummary(sports).getSportDistances(), 0);
                        // Keeps stored totals from shrinking. If any one summed figure is below
                        // the stored value, nothing is written. For example, stored steps 5000
                        // against summed 4800 blocks the update even when calories rose.
                        if (steps < total.getSportSteps() || calories < total.getSportCalories() || distances < total.getSportDistances()) {
                            Log.d("update_error", "checkMinutesWithSportData: " + "更新后的数据小于更新前的数据，无法跟新");
                        } else {
                            // Rewrites the existing model in place through buildSportTotal, keyed
                            // by date, sport type 1, uid and device id.
                            SportTotalDao.getInstance().updateSportTotal(buildSportTotal(total, buildDaySummary(sports), session), date, 1,
                                    String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so saveSport still sends its notification after
            // a failed rebuild.
            e.printStackTrace();
        }

    }

    /** 构造一个TbV3SportTotalModel */
    private synchronized TbV3SportTotalModel buildSportTotal(TbV3SportTotalModel oldSportSummaryModel, CurrData_0x29 sportData, Session session) {
        // An update passes the stored record so its id and unset fields carry over; a null record
        // gets a new instance.
        if (oldSportSummaryModel == null) {
            oldSportSummaryModel = new TbV3SportTotalModel();
        }
        // The date string is year followed by two-digit month and day, and it also becomes the
        // stored date long at the end of this method.
        String date = sportData.getYear() + HeartUtils.formatTwoDigits(sportData.getMonth()) + HeartUtils.formatTwoDigits(sportData.getDay());
        final int weekOfDate = DateUtil2.getWeekOfYear(DateUtil2.parseToMillis(date, "yyyyMMdd"));
        // The day's sleep summary must contain a DURING entry, because its toString is called
        // below without a null check.
        final HashMap daySleepSummary = SleepDataManager.getInstance().getDaySleepSummary("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(date, 0));
        // Activity time is recomputed from stored segments rather than taken from the packet.
        int totalActivity = SportDataManager.getInstance().getTotalActivity(HeartUtils.parseLongOrDefault(date, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        oldSportSummaryModel.setUid(String.valueOf(session.getUid()));
        oldSportSummaryModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
        oldSportSummaryModel.setTotalCalories(HeartUtils.parseDoubleOrDefault(sportData.getTotalCalories(), 0));
        oldSportSummaryModel.setTotalSteps(HeartUtils.parseDoubleOrDefault(sportData.getTotalSteps(), 0));
        oldSportSummaryModel.setCount(sportData.getCount());
        oldSportSummaryModel.setSportType(sportData.getSportType());
        oldSportSummaryModel.setYear(sportData.getYear());
        oldSportSummaryModel.setMonth(sportData.getMonth());
        oldSportSummaryModel.setDay(sportData.getDay());
        oldSportSummaryModel.setWeek(weekOfDate);
        oldSportSummaryModel.setStart_time(sportData.getStartTime());
        oldSportSummaryModel.setEnd_time(sportData.getEndTime());
        oldSportSummaryModel.setActivity_time(totalActivity);
        oldSportSummaryModel.setSleepTime(HeartUtils.parseIntOrDefault(daySleepSummary.get("DURING").toString(), 0));
        oldSportSummaryModel.setSportCalories(HeartUtils.parseDoubleOrDefault(sportData.getSportCalories(), 0));
        oldSportSummaryModel.setSportDistances(HeartUtils.parseDoubleOrDefault(sportData.getSportDistances(), 0));
        oldSportSummaryModel.setSportSteps(HeartUtils.parseDoubleOrDefault(sportData.getSportSteps(), 0));
        oldSportSummaryModel.setDate(HeartUtils.parseLongOrDefault(date, 0));
        return oldSportSummaryModel;
    }

    /**
     * 触发自拍
     */
    private void triggerSelfCamera() {
        // Raises the shared self-camera flag in the bluetooth state after posting the
        // notification, so other code can see that a selfie was requested.
        Logs.logPint("8888", "自拍开启了...");
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048613, 0));
        ZeronerMyApplication.getInstance().getBluetoothState().setSelfOpenCamera(true);
    }

    /**
     * 小时心率数据接口
     */
    public synchronized void saveHourHeartRate(TbV3HeartRateHourModel hourModel) {
        // The model must be non-null because toJson is called before any check.
        Logs.logPint(getClass().getSimpleName(), "小时心率数据返回---->" + hourModel.toJson());
        Session session = ZeronerMyApplication.getInstance().getSession();
        int year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
        int month = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
        int day = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DATE);
        // The date comes from the current clock, not from the model, so the notification always
        // names today.
        long date = HeartUtils.parseLongOrDefault(year + HeartUtils.formatTwoDigits(month) + HeartUtils.formatTwoDigits(day), 0);
        if (!HeartUtils.isEmptyValue(session.getBluetoothDeviceId())) {
            hourModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
            hourModel.setUid(String.valueOf(session.getUid()));
            HeartRateRepository.getInstance().saveHeartRateHour(hourModel);
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048636, String.valueOf(date)));
        }


    }

    /** 日数据 */
    public  void  handleDayData(CurrData_0x29 currData_0x29){
        // A null packet is only logged and otherwise ignored.
        Logs.logPint("8888", "日数据:" + (currData_0x29 != null ? currData_0x29.toJson() : null));
        /**
         * 日数据同步
         */
        if (currData_0x29 != null) {
            // All three fields at 0xff are replaced by the current date before the lookup.
            if (currData_0x29.getYear() == 0xff && currData_0x29.getMonth() == 0xff && currData_0x29.getDay() == 0xff) {
                currData_0x29.setMonth(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH));
                currData_0x29.setYear(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR));
                currData_0x29.setDay(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DATE));
            }
            Session session = ZeronerMyApplication.getInstance().getSession();
            String date = currData_0x29.getYear() + HeartUtils.formatTwoDigits(currData_0x29.getMonth()) + HeartUtils.formatTwoDigits(currData_0x29.getDay());
            // The lookup is keyed by date, the packet's sport type, uid and device id.
            TbV3SportTotalModel sportTotal = SportTotalDao.getInstance().findSportTotal(HeartUtils.parseLongOrDefault(date, 0), currData_0x29.getSportType(), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            //开始日数据的录入
            if (sportTotal == null && !HeartUtils.isEmptyValue(session.getBluetoothDeviceId())) {
                SportTotalDao.getInstance().saveSportTotal(buildSportTotal(sportTotal, currData_0x29, session));
                Logs.logPint("8888", "日数据:不存在该数据,正在保存...");
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048598, date));
            } else if (sportTotal != null) {
                // Rewrites only on a change in calories or distance, or in steps when the sport
                // types match. For example, equal calories and distance with steps 3000 stored and
                // 3100 received cause an update. Unlike updateDaySummary, smaller incoming values
                // are accepted.
                if (HeartUtils.parseDoubleOrDefault(currData_0x29.getSportCalories(), 0) != sportTotal.getSportCalories()
                        || HeartUtils.parseDoubleOrDefault(currData_0x29.getSportDistances(), 0) != sportTotal.getSportDistances()
                        || (HeartUtils.parseDoubleOrDefault(currData_0x29.getSportSteps(), 0) != sportTotal.getSportSteps() && currData_0x29.getSportType() == (sportTotal.getSportType()))) {
                    Logs.logPint("8888", "日数据:存在该数据,正在更新...");
                    SportTotalDao.getInstance().updateSportTotal(buildSportTotal(sportTotal, currData_0x29, session),
                            HeartUtils.parseLongOrDefault(date, 0),
                            currData_0x29.getSportType(), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                    // The notification carries the yyyyMMdd string for both a new save and an
                    // update.
                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048598, date));
                }
            } //结束日数据的录入
        }
    }

    /**
     * 固件信息
     */
    public void  handleFirmwareInfo(FMdeviceInfo fMdeviceInfo){
        // Packets with oadmode 0 or less are ignored entirely.
        if (fMdeviceInfo != null && fMdeviceInfo.getOadmode() > 0) {
            Logs.logPint("固件信息:", fMdeviceInfo.toString());
            BluetoothDeviceModel deviceModel = new BluetoothDeviceModel();
            deviceModel.setBleAddr(fMdeviceInfo.getBleAddr());
            deviceModel.setDeviceModel(fMdeviceInfo.getModel());
            deviceModel.setDeviceVersion(fMdeviceInfo.getSwversion());
            Session session = ZeronerMyApplication.getInstance().getSession();
            //固件的蓝牙地址和数据库中的设备不是同一个时,不保存固件信息
            TbV3BraceletDeviceModel bracelet = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()),
                    session.getBluetoothDeviceId());
            // When a bracelet is stored and its normalized id differs from the reported address,
            // the method returns before anything is written. When no bracelet is stored, the
            // settings and the notification still go out.
            if (bracelet != null && !fMdeviceInfo.getBleAddr().equals(HeartUtils.normalizeMacAddress(bracelet.getBluetoothDeviceId()))) {
                return;
            }
            //存储固件版本
            SettingsStore.putSettingValue(ZeronerMyApplication.getInstance(), ZeronerMyApplication.getInstance().getSession().
                    getBluetoothDeviceId(), "GUJIAN_VERSION", fMdeviceInfo.getSwversion());
            //存储固件型号
            SettingsStore.putSettingValue(ZeronerMyApplication.getInstance(), ZeronerMyApplication.getInstance().getSession().
                    getBluetoothDeviceId(), "GUJIAN_MODEL", deviceModel.getDeviceModel());
            // The device row is rewritten only when the model or the software version changed.
            if (bracelet != null && (!fMdeviceInfo.getModel().equals(bracelet.getBluetoothDeviceModel()) || !fMdeviceInfo.getSwversion().equals(bracelet.getBluetoothDeviceVersion()))) {
                bracelet.setBluetoothDeviceModel(fMdeviceInfo.getModel());
                bracelet.setBluetoothDeviceVersion(fMdeviceInfo.getSwversion());
                BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), bracelet);
            }
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048594, deviceModel));

            // This method only ever sets the flag to true and never clears it.
            if (deviceModel.getDeviceModel().contains("I5")) {
                PrefUtil.setPrefBoolean(ZeronerMyApplication.getInstance(), "HADI5_BIND", true);
            }

        }
    }
    /**
     * 心率数据返回
     */
    public synchronized void saveHeartRate(HeartRateDetial heartRateDetial) {
        // The detail must be non-null because toJson runs first.
        Logs.logPint(getClass().getSimpleName(), "心率数据返回---->" + heartRateDetial.toJson());
        Session session = ZeronerMyApplication.getInstance().getSession();
        if (!HeartUtils.isEmptyValue(session.getBluetoothDeviceId())) {
            // Week, year, month, day and date come from the current clock, not from the record's
            // start or end time.
            int week = DateUtil2.getCurrentWeekOfYear();
            int year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
            int month = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
            int day = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DATE);
            long date = HeartUtils.parseLongOrDefault(year + HeartUtils.formatTwoDigits(month) + HeartUtils.formatTwoDigits(day), 0);
            // Records with zero energy, or with an R4 time of 9553, are neither saved nor
            // announced.
            if (heartRateDetial.getEnergy() != 0 && heartRateDetial.getR4Time() != 9553) {
                HeartRateDataQuery.getInstance().saveRecord(new TbV3HeartRateModel(heartRateDetial.getSport_type(), session.getBluetoothDeviceId(), String.valueOf(session.getUid()), heartRateDetial.getStart_time(),
                        heartRateDetial.getEnd_time(), heartRateDetial.getEnergy(), heartRateDetial.getR1Time(),
                        heartRateDetial.getR2Time(), heartRateDetial.getR3Time(), heartRateDetial.getR4Time(),
                        heartRateDetial.getR5Time(), heartRateDetial.getR1Energy(), heartRateDetial.getR2Energy(),
                        heartRateDetial.getR3Energy(), heartRateDetial.getR4Energy(), heartRateDetial.getR5Energy(),
                        heartRateDetial.getR1Hr(), heartRateDetial.getR2Hr(), heartRateDetial.getR3Hr(),
                        heartRateDetial.getR4Hr(), heartRateDetial.getR5Hr(), week,
                        year, month, day, date));
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048636, String.valueOf(date)));
            }
        }
    }

    /**
     * 打印出心率设置的一些信息
     */
    public void  logHeartRateParams(HeartRateParams heartRateParams){
        Logs.logPint("心率参数设置返回:", heartRateParams.toJson());
    }

    /**
     * 解析应答的Key
     **/
    public void parseKeyMode(KeyModel keyModel) {
        Log.d("8888", "parseKeyMode: ");
        // Code 9 is delegated to the key action helper. Code 2 raises the find-phone flag and
        // notifies. Codes 1 and 7 both start the selfie. Every other code is ignored.
        switch (keyModel.getKeyCode()) {
            case 9:
                KeyActionHelper.getInstance().performKeyAction(ZeronerMyApplication.getInstance());
                break;
            case 2:
                ZeronerMyApplication.getInstance().getBluetoothState().setFindPhone(true);
                Logs.logPint("8888", "接收到找手机广播...");
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048595, null));
                break;
            case 1:
            case 7:
                triggerSelfCamera();
                break;
            default:
                break;
        }
    }
    /**
     * A null power report is dropped without notification.
     */
    public synchronized void notifyPower(Power power) {
        if (power != null) {
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048640, power));
        }
    }
    /**
     * Package-private. The cast assumes the result is a sport packet, so any other Result type
     * throws ClassCastException.
     */
    synchronized void saveSport(Result result) {
        if (result != null) {
            TB_v3_sport_data sport = (TB_v3_sport_data) result;
            // Segments with zero calories are dropped before any date handling.
            if (sport.getCalorie()!= 0) {
                if (sport.getYear() == 0xff && sport.getMonth() == 0xff && sport.getDay() == 0xff) {
                    sport.setDay(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DATE));
                    sport.setMonth(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH));
                    sport.setYear(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR));
                }
                long date = HeartUtils.parseLongOrDefault(sport.getYear() + HeartUtils.formatTwoDigits(sport.getMonth()) + HeartUtils.formatTwoDigits(sport.getDay()), 0);
         /*
         * 启动数据合并更新日的数据
         * */
                Session session = ZeronerMyApplication.getInstance().getSession();
                // Sport type 255 is never stored, just like a missing device id.
                if (!HeartUtils.isEmptyValue(session.getBluetoothDeviceId()) && sport.getSport_type() != 255) {
                    TbV3SportModel sportModel = new TbV3SportModel(String.valueOf(session.getUid()), sport.getSport_type(), session.getBluetoothDeviceId(),
                            sport.getData_from(), sport.getCalorie(), sport.getComplete_progress(), sport.getYear(), sport.getMonth(), sport.getDay(), sport.getWeek(),
                            sport.getStart_time(), sport.getEnd_time(), sport.getDetail_data(), String.valueOf(sport.get_uploaded()), String.valueOf(sport.getReserved()), date);
                    // The segment is saved before the rebuild, so the re-sum in updateDaySummary
                    // includes it.
                    SportDataManager.getInstance().saveAndUploadSport(sportModel);
                    updateDaySummary(sportModel, session);
                    // The notification map carries the yyyyMMdd string and the steps type.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("date", String.valueOf(date));
                    map.put("type", SportType.SPORT_STEPS);
                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048625, map));
                }
            }
        }
    }
/**
 *睡眠数据接口
 */
public synchronized void saveSleep(Result result) {
    if (result != null) {
        // The cast assumes a sleep packet; any other Result type throws ClassCastException.
        TB_v3_sleep_data sleep_data = (TB_v3_sleep_data) result;
        Logs.logPint("8888", "睡眠数据:" + sleep_data.toJson());
        if (sleep_data.getYear() == 0xff && sleep_data.getMonth() == 0xff && sleep_data.getDay() == 0xff) {
            sleep_data.setDay(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DATE));
            sleep_data.setMonth(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH));
            sleep_data.setYear(DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR));
        }
        long date = HeartUtils.parseLongOrDefault(sleep_data.getYear() + HeartUtils.formatTwoDigits(sleep_data.getMonth()) + HeartUtils.formatTwoDigits(sleep_data.getDay()), 0);
        // The map is built before the device check but is only sent when a device id exists.
        HashMap<String, Object> map = new HashMap<>();
        map.put("date", String.valueOf(date));
        map.put("type", SportType.SPORT_SLEEP_TIME);
        Session session = ZeronerMyApplication.getInstance().getSession();


        if (!HeartUtils.isEmptyValue(session.getBluetoothDeviceId())) {
            TbV3SleepModel tbV3SleepModel = new TbV3SleepModel(String.valueOf(session.getUid()), sleep_data.getSleep_type(), session.getBluetoothDeviceId(), sleep_data.getActivity(),
                    sleep_data.getData_from(), sleep_data.getYear(), sleep_data.getMonth(), sleep_data.getDay(),
                    sleep_data.getWeek(), sleep_data.getStart_time(), sleep_data.getEnd_time(), String.valueOf(sleep_data.get_uploaded()),
                    String.valueOf(sleep_data.getReserved()), date);
            FinalDb finalDb = ZeronerMyApplication.getInstance().getDatabase();
            // 单引号转义后再拼入查询条件
            String uid = tbV3SleepModel.getUid().replace("'", "''");
            String bluetoothDeviceId = tbV3SleepModel.getBluetoothDeviceId().replace("'", "''");
            int year = tbV3SleepModel.getYear();
            int month = tbV3SleepModel.getMonth();
            int day = tbV3SleepModel.getDay();
            int start_time = tbV3SleepModel.getStart_time();
            int end_time = tbV3SleepModel.getEnd_time();
            // Looks for a row with the same uid, device, day, start time and end time.
            List<TbV3SleepModel> tbV3SleepModels = finalDb.findAllByWhere(TbV3SleepModel.class,
                    "uid='" + uid + "' and bluetoothDeviceId='" + bluetoothDeviceId + "' and year=" + year + " and month=" + month + " and day=" + day + " and start_time=" + start_time + " and end_time=" + end_time);
            // A repeated sync of the same segment is not stored a second time, but the
            // notification below is still sent.
            if(tbV3SleepModels.size()==0){
                SleepDataManager.getInstance().saveAndUploadSleep(tbV3SleepModel);
            }

            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048625, map));
        }
    }
}

}
