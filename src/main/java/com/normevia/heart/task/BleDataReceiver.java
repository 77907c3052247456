/*
 * Decodes packets that arrive from a wrist band over BLE into model objects, keyed by the packet's
 * command number, and hands each object to an onResult hook. The constructor registers the
 * receiver with the BleController singleton. onDataReceived then switches on the key and reads
 * fields at fixed byte offsets, mostly single bytes from offset 4 on. Most cases deliver their
 * object and return at once. Device-info and battery packets instead break out to a shared tail
 * that also records an SDK level in preferences. Both hooks are empty here, so a subclass has to
 * override them to see any data; some empty records and all unknown keys produce no callback at
 * all.
 */
package com.normevia.heart.task;

import android.content.Context;

import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.ble.BandHandler;
import com.pelmenex.android_pelmenex_ble.ble.BleController;
import com.pelmenex.android_pelmenex_ble.util.AppConstants;
import com.pelmenex.android_pelmenex_ble.util.ByteUtils;
import com.pelmenex.android_pelmenex_ble.util.LogUtil;
import com.pelmenex.android_pelmenex_ble.model.Alerm;
import com.pelmenex.android_pelmenex_ble.model.CurrData_0x29;
import com.pelmenex.android_pelmenex_ble.model.DeviceSetting;
import com.pelmenex.android_pelmenex_ble.model.FMdeviceInfo;
import com.pelmenex.android_pelmenex_ble.model.HeartRateDetial;
import com.pelmenex.android_pelmenex_ble.model.HeartRateParams;
import com.pelmenex.android_pelmenex_ble.model.KeyModel;
import com.pelmenex.android_pelmenex_ble.model.Power;
import com.pelmenex.android_pelmenex_ble.model.QuietModeInfo;
import com.pelmenex.android_pelmenex_ble.model.Result;
import com.pelmenex.android_pelmenex_ble.model.ScheduleResult;
import com.pelmenex.android_pelmenex_ble.model.SportType;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sleep_data;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sport_data;
import com.pelmenex.android_pelmenex_ble.model.UserInfo;

import java.util.Arrays;
import java.util.Calendar;

public class BleDataReceiver extends BandHandler {
    /**
     * Context handed to the library parse methods for sport types, current data, sleep, sport and
     * heart-rate detail records; saveSdkVersion uses the application context instead.
     */
    private Context context;

    /**
     * Registers this instance as the handler of the BleController singleton obtained from the same
     * context, which is how decoded packets come to be routed into onDataReceived.
     */
    public BleDataReceiver(Context context) {
        this.context = context;
        BleController.getInstance(context).setHandler(this);
    }

    /**
     * Receives each decoded object, and sometimes null. Key 25 with an unsupported length passes
     * null, and so do keys 21 and 6 when the packet is shorter than 8 bytes.
     */
    public void onResult(int i, Result result) {}

    /**
     * Receives the payload of key-0 packets whose first byte is 0x25, with the first five bytes
     * already stripped.
     */
    public void onRawData(int i, byte[] data) {}

    /**
     * Every case except 0 and 1 calls onResult itself and returns. Only those two reach the tail
     * after the switch, where the SDK level is also saved. A key with no case leaves result null,
     * so nothing is delivered.
     */
    @Override
    public void onDataReceived(int key, byte[] data) {
        Result result = null;
        switch (key) {
            case 0:
                // packets starting with 0x25 are passed on as raw payload
                if (data[0] != 0x25) {
                    FMdeviceInfo info = new FMdeviceInfo();
                    // Model name comes from the four bytes at offsets 6 to 9.
                    info.setModel(AppConstants.bytesToString(Arrays.copyOfRange(data, 6, 10)));
                    // Two bytes combined big-endian, each masked to 0..255; for example, 0x01 then
                    // 0x02 gives 1*256+2 = 258.
                    info.setOadmode((data[10] & 0xFF) * 256 + (data[11] & 0xFF));
                    info.setSwversion(data[12] * 1 + "." + data[13] + "." + data[14] + "." + data[15]);
                    info.setIntSwversion(ByteUtils.bytesToIntBigEndian(Arrays.copyOfRange(data, 12, 16)));
                    // Six bytes at offsets 16 to 21 rendered as hex form the BLE address.
                    info.setBleAddr(ByteUtils.bytesToHex(Arrays.copyOfRange(data, 16, 22)));
                    result = info;
                } else {
                    // Strips the five leading bytes, so a 12-byte packet yields a 7-byte payload.
                    // The return skips both onResult and the SDK-level save.
                    onRawData(key, Arrays.copyOfRange(data, 5, data.length));
                    return;
                }
                break;
            case 25:
                // The settings layout is chosen purely by packet length, and each longer layout
                // appends fields after the previous one. Byte 9 is never read in any layout. A
                // length of 17 or above 20 matches no branch and yields null. In this first
                // branch, an 11-byte packet still decodes, with timeFormat read as 0 from the zero
                // padding copyOfRange adds past the end. Fewer than 11 bytes makes copyOfRange
                // throw.
                if (data.length < 15) {
                    int brightness= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,4,5)); //显示亮度
                    int displayTime= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,5,6)); //显示时间
                    int lleDisplayTime= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,6,7));
                    int defaultDisplay= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,7,8));//默认显示
                    int stepGoal= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,8,9));//步数目标
                    int metricOrImperial= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,10,11));
                    int timeFormat= ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,11,12));

                    result = new DeviceSetting(brightness,displayTime,lleDisplayTime, defaultDisplay,stepGoal,metricOrImperial,timeFormat);
                } else if (data.length == 15) {
                    int brightness = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                    int displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6));
                    int llei_displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7));

                    int defaultDis = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8));

                    int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9));

                    int unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 10, 11));

                    int clocktime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 11, 12));
                    int language = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 12, 13));
                    int shock = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 13, 14));
                    int dnd_mode = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 14, 15));
                    result = new DeviceSetting(brightness, displaytime, llei_displaytime, defaultDis,
                            steps, unit, clocktime, language, shock, dnd_mode);
                } else if (data.length == 16) {
                    int brightness = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                    int displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6));
                    int llei_displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7));

                    int defaultDis = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8));

                    int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9));

                    int unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 10, 11));

                    int clocktime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 11, 12));
                    int language = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 12, 13));
                    int shock = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 13, 14));
                    int dnd_mode = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 14, 15));
                    int anti_lost_switch = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 15, 16));
                    result = new DeviceSetting(brightness, displaytime, llei_displaytime, defaultDis,
                            steps, unit, clocktime, language, shock, dnd_mode, anti_lost_switch);
                } else if (data.length == 18) {
                    int brightness = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                    int displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6));
                    int llei_displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7));

                    int defaultDis = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8));

                    int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9));

                    int unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 10, 11));

                    int clocktime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 11, 12));
                    int language = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 12, 13));
                    int shock = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 13, 14));
                    int dnd_mode = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 14, 15));
                    int anti_lost_switch = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 15, 16));
                    int pill_interval_unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 16, 17));
                    int pill_active_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 17, 18));
                    result = new DeviceSetting(brightness, displaytime, llei_displaytime, defaultDis,
                            steps, unit, clocktime, language, shock, dnd_mode, anti_lost_switch,
                            pill_interval_unit, pill_active_time);
                } else if (data.length == 19) {
                    int brightness = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                    int displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6));
                    int llei_displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7));

                    int defaultDis = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8));

                    int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9));

                    int unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 10, 11));

                    int clocktime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 11, 12));
                    int language = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 12, 13));
                    int shock = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 13, 14));
                    int dnd_mode = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 14, 15));
                    int anti_lost_switch = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 15, 16));
                    int pill_interval_unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 16, 17));
                    int pill_active_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 17, 18));
                    int auto_sleep = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 18, 19));
                    result = new DeviceSetting(brightness, displaytime, llei_displaytime, defaultDis,
                            steps, unit, clocktime, language, shock, dnd_mode, anti_lost_switch,
                            pill_interval_unit, pill_active_time, auto_sleep);
                } else if (data.length == 20) {
                    int brightness = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                    int displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6));
                    int llei_displaytime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7));

                    int defaultDis = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8));

                    int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9));

                    int unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 10, 11));

                    int clocktime = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 11, 12));
                    int language = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 12, 13));
                    int shock = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 13, 14));
                    int dnd_mode = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 14, 15));
                    int anti_lost_switch = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 15, 16));
                    int pill_interval_unit = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 16, 17));
                    int pill_active_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 17, 18));
                    int auto_sleep = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 18, 19));
                    int auto_recognit_sport = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 19, 20));
                    result = new DeviceSetting(brightness, displaytime, llei_displaytime, defaultDis,
                            steps, unit, clocktime, language, shock, dnd_mode, anti_lost_switch,
                            pill_interval_unit, pill_active_time, auto_sleep, auto_recognit_sport);
                }
                else {
                    result = null;
                }
                // Delivered even when null, and returns so the shared tail is not run for settings
                // packets.
                onResult(key, result);
                return;

            case 26:
                // Parsing of the whole packet is left to the library class, which also receives
                // the context.
                result = SportType.parse(data, context);
                onResult(key, result);
                return;
            case 33:
                // Height, weight, gender and age are single bytes; the target is two bytes
                // little-endian at offsets 8 and 9, so 0x10 then 0x27 gives 0x2710 = 10000.
                result = new UserInfo();
                ((UserInfo) result).setHeight(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                ((UserInfo) result).setWeight(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6)));
                ((UserInfo) result).setGender(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)));
                ((UserInfo) result).setAge(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)));
                ((UserInfo) result).setTarget(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 10)));
                onResult(key, result);
                return;
            case 1:
                // Read before the status check, so a packet needs at least 4 bytes even when it is
                // then discarded.
                int mPower = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5));
                // A zero first byte leaves result null, so the tail neither calls onResult nor
                // saves the SDK level for this packet.
                if (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 0, 1)) == 0) {
                } else {
                    result = new Power(mPower);
                }
                break;
            case 21:
                // The two tests together just require at least 8 bytes. With exactly 8, the minute
                // at offset 8 comes from copyOfRange's zero padding.
                if (4 <= data.length && 8 <= data.length) {
                    result = new Alerm();
                    ((Alerm) result).setId(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                    ((Alerm) result).setFlag(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6)));
                    ((Alerm) result).setRepeat(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)));
                    ((Alerm) result).setHour(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)));
                    ((Alerm) result).setMin(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9)));
                    onResult(key, result);
                    return;

                } else {
                    // Too-short alarm packets are logged with their length and passed on as a null
                    // result.
                    LogUtil.logInfo("15数据：" + data.length);
                    onResult(key, result);
                    return;

                }


            case 30:
                // Three single-byte fields at offsets 4, 5 and 6 are passed straight to the
                // constructor.
                result = new ScheduleResult(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)),
                        ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6)),
                        ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)));
                onResult(key, result);
                return;

            case 6:
                // Same length rule as the alarm case: at least 8 bytes, with the end minute at
                // offset 8 read as 0 when the packet is exactly 8 bytes long.
                if (4 <= data.length && 8 <= data.length) {
                    result = new QuietModeInfo();
                    ((QuietModeInfo) result).setOpened(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                    ((QuietModeInfo) result).setStartHour(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6)));
                    ((QuietModeInfo) result).setStartMin(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)));
                    ((QuietModeInfo) result).setEndHour(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)));
                    ((QuietModeInfo) result).setEndMin(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9)));
                    onResult(key, result);
                    return;
                } else {
                    // Too-short quiet-mode packets are logged with their length and passed on as a
                    // null result.
                    LogUtil.logInfo("06数据：" + data.length);
                    onResult(key, result);
                    return;
                }


            case 41:
                result = CurrData_0x29.parse(data, context);
                onResult(key, result);
                return;

            case 40:

                // byte 9 tells sleep data (0) from sport data; 0xFF marks an empty record
                if (data[9] == 0) {
                    // Only the sleep parser is chosen here; byte-9 value 0xFF, which is -1 as a
                    // signed Java byte, returns before any callback.
                    result = TB_v3_sleep_data.parse(data, context);
                } else if (data[9] == -1) return;
                else {
                    // The record date stores the year as an offset from 2000 and month and day as
                    // zero-based values. The +1 on the month is undone again for Calendar's
                    // zero-based month field.
                    int year_tb = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)) + 2000);
                    int month_tb = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)) + 1);
                    int day_tb = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9)) + 1);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year_tb, month_tb - 1, day_tb);
                    calendar.get(Calendar.DAY_OF_WEEK);
                    // Every byte-9 value other than 0 and 0xFF goes to the sport parser.
                    result = TB_v3_sport_data.parse(data, context, 10000);
                }
                // Delivers either the sleep or the sport object; both paths return without the
                // SDK-level save.
                onResult(key, result);
                return;
            case 64:
                result = new KeyModel(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                onResult(key, result);
                return;
            case 29:
                result = new ScheduleResult();
                ((ScheduleResult) result).setResult(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                onResult(key, result);
                return;
            case 80:
                // Four single-byte flags at offsets 4 to 7. The version is the only field here
                // read big-endian, from offsets 8 and 9, so 0x01 then 0x02 gives 258.
                result = new HeartRateParams();
                ((HeartRateParams) result).setHeartrateExist(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 4, 5)));
                ((HeartRateParams) result).setStrong(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 5, 6)));
                ((HeartRateParams) result).setTime(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)));
                ((HeartRateParams) result).setStatue(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)));
                ((HeartRateParams) result).setVersion(ByteUtils.bytesToIntBigEndian(Arrays.copyOfRange(data, 8, 10)));
                onResult(key, result);
                return;
            case 81:
                // Parsing and logging happen before the empty-record check, so empty records are
                // still parsed and logged but never delivered. If the parser returned null, the
                // toString call here would throw.
                result = HeartRateDetial.parse(data, context);
                LogUtil.logInfo("心率数据" + result.toString());
                // Same date layout and offsets as the key-40 sport records.
                int year_hr = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 6, 7)) + 2000);
                int month_hr = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 7, 8)) + 1);
                int day_hr = (ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data, 8, 9)) + 1);
                Calendar calendar_hr = Calendar.getInstance();
                calendar_hr.set(year_hr, month_hr - 1, day_hr);
                calendar_hr.get(Calendar.WEEK_OF_YEAR);
                // a date of all 0xFF bytes marks an empty record
                if (year_hr - 2000 == 255 && month_hr - 1 == 255 && day_hr - 1 == 255) {
                    return;
                }
                onResult(key, result);
                return;
            case 83:
                // A null from this parser ends handling silently, unlike keys 25, 21 and 6, which
                // pass null on to onResult.
                result = TbV3HeartRateHourModel.parse(data);
                if (result == null) return;
                LogUtil.logInfo("小时心率数据" + result.toString());
                onResult(key, result);
                return;


        }
        // Only keys 0 and 1 break out of the switch, and unknown keys also fall through with null.
        // The null test stops an empty battery reading or an unknown key from reaching either
        // call.
        if (result != null) {
            onResult(key, result);
            saveSdkVersion(data);
        }

    }
    // stores the SDK version the band reports in its first byte
    private void saveSdkVersion(byte[] data)
    {
        // Packets shorter than 4 bytes leave the stored value untouched.
        if(data.length<4)return;
        // First byte 34 stores level 2 and 35 stores level 3. Any other value returns without
        // writing, so the last stored level stays in effect.
        int version=ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(data,0,1));
        if(version==34)
        {
            PrefUtil.putInt(ZeronerMyApplication.getInstance().getApplicationContext(),"sdk_version", 2);
            return;
        }
        if(version==35)
        {
            PrefUtil.putInt(ZeronerMyApplication.getInstance().getApplicationContext(),"sdk_version", 3);
            return;
        }

    }

    @Override
    public void onStatus(int status) {
        // Status changes are passed to the base handler unchanged.
        super.onStatus(status);

    }

}
