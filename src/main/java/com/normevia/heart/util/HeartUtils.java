/*
 * Static helpers for a bracelet and heart-rate app: number parsing that falls back to defaults and
 * handles locale digits, unit conversions with truncating rounding, bit flags, string padding and
 * validation, and checks on the bound bracelet's model. The unit converters parse with
 * parseDoubleOrDefault, narrow the product to float, and truncate through roundToScale or
 * roundToDecimal before turning it back into text. The model checks read the current Session from
 * ZeronerMyApplication and look the device up in BraceletDeviceDao by user id and Bluetooth device
 * id. Commands and language changes go out as Notification objects through the Facede singleton,
 * and saved values live in PrefUtil and SettingsStore.
 */
package com.normevia.heart.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.normevia.heart.R;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.service.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.imp.DevicesUtils;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.json.JSONArray;
import org.json.JSONException;

public class HeartUtils {
    // Truncates (rounds toward zero) to the given scale; a zero result yields defaultValue.
    public static double roundToScale(double value, int scale, double defaultValue) {
        // BigDecimal.valueOf takes the double's shortest decimal form, so 2.3 truncates to 2.3,
        // not to 2.2 from the binary value just under it. Negative values truncate toward zero. Any
        // result that truncates to zero returns defaultValue, e.g. roundToScale(0.04, 1, 5) gives
        // 5.
        double result = BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        return result == 0.0 ? defaultValue : result;
    }

    /**
     * Truncates to one decimal place, so 2.37 gives 2.3, while 0.05 truncates to zero and returns
     * defaultValue.
     */
    public static double roundToDecimal(double value, double defaultValue) {
        return roundToScale(value, 1, defaultValue);
    }

    public static double parseDoubleOrDefault(String value, double defaultValue) {
        try {
            StringBuffer result;

            // In Chinese or English locales separators become dots before Double.parseDouble. Other
            // locales first map Arabic-Indic digits and separators to ASCII. Zero written in
            // either script, null, empty, "false" and "null" all give defaultValue, as does any
            // NumberFormatException.
            if (isChineseOrEnglish()) {
                if (!isEmptyValue(value) && !value.equals("0") && !value.equals("0.0") && !value.equals("٠") && !value.equals("٠.٠")) {
                    // Both the ASCII comma and the Arabic decimal separator become dots, so "1,5"
                    // parses as 1.5; text with two separators, such as "1,234.5", becomes
                    // "1.234.5", throws, and falls through to defaultValue.
                    value = value.replaceAll(",|٫", ".");
                    return Double.parseDouble(value);
                }
                return defaultValue;
            } else if (isEmptyValue(value) || value.equals("0") || value.equals("0.0") || value.equals("٠") || value.equals("٠.٠")) {
                return defaultValue;
            } else {
                // Convert Arabic-Indic digits and decimal separators to ASCII before parsing
                char[] chars = value.replaceAll("٠", "0").replaceAll("١", "1").replaceAll("٢", "2").replaceAll("٣", "3").replaceAll("٤", "4").replaceAll("٥", "5").replaceAll("٦", "6").replaceAll("٧", "7").replaceAll("٨", "8").replaceAll("٩", "9").replaceAll(",|٫", ".").toCharArray();
                // The loop copies the converted characters into a buffer unchanged, so the parsed
                // text equals the converted string.
                result = new StringBuffer();
                for (char append : chars) {
                    result.append(append);
                }
                return Double.parseDouble(result.toString());
            }

        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; other exceptions from the branches above
            // reach the caller.
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * The running maximum starts at 0, so a null or empty array, or one holding only negatives
     * such as {-3, -1}, gives 0.
     */
    public static float findMax(float[] v) {
        float max = 0.0f;
        if (v != null) {
            for (float a : v) {
                if (a > max) {
                    max = a;
                }
            }
        }
        return max;
    }

    /**
     * BMI is weight over height squared. With height 1.75, weight 70 and age 30: 70 / 3.0625 ≈
     * 22.86, which is in range, so the limit is 220 - 30 = 190. A weight of zero or less gives BMI
     * 0 and the 200 - age branch. A zero height with positive weight divides to float infinity and
     * also takes that branch.
     */
    public static int getHeartRateLimit(float height, float weight, int age) {
        double bmi;
        float heightM = height * height;
        if (weight > 0.0f) {
            bmi = weight / heightM;
        } else {
            bmi = 0.0d;
        }
        return (18.5d <= bmi && bmi <= 24.99d) ? 220 - age : 200 - age;
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative results half up: 15 sp at a scaled
     * density of 1.5 is 22.5 + 0.5 = 23.
     */
    public static int spToPx(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    /**
     * "2" gives 2 × 0.621 = 1.242, truncated to two places as "1.24". Unparseable or zero input
     * gives "0.0", because roundToScale maps a zero result to its 0.0 default.
     */
    public static String kmToMiles(String kms) {
        return String.valueOf(roundToScale((float) (parseDoubleOrDefault(kms, 0.0d) * 0.621d), 2, 0.0d));
    }

    /**
     * No entry is checked: a null array or null entry throws NullPointerException, and any
     * non-numeric entry throws NumberFormatException to the caller.
     */
    public static float[] toFloatArray(String[] arry) {
        float[] ret = new float[arry.length];
        for (int i = 0; i < arry.length; i++) {
            ret[i] = Float.parseFloat(arry[i]);
        }
        return ret;
    }

    /**
     * A failing index is logged and its slot is left null, and the loop goes on, so the result
     * always has the JSON array's length.
     */
    public static String[] toStringArray(JSONArray arry) {
        String[] ret = new String[arry.length()];
        for (int i = 0; i < arry.length(); i++) {
            try {
                ret[i] = arry.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Zero entries are skipped, and the first non-zero entry seeds the minimum through count. For
     * example, {0, 5, 2, 0, 3} gives 2, and negatives count as well. A null, empty or all-zero
     * array gives 0.
     */
    public static float findMinNonZero(float[] v) {
        float min = 0.0f;
        if (v != null) {
            int count = 0;

            for (int i = 0; i < v.length; i++) {
                if (v[i] != 0.0f) {
                    if (count == 0) {
                        min = v[i];
                    } else if (min > v[i]) {
                        min = v[i];
                    }
                    count++;
                }
            }
        }
        return min;
    }

    /**
     * Tests the language code of the JVM default locale, not the resource configuration that
     * syncLanguageSetting and isNotChineseLocale read.
     */
    private static boolean isChineseOrEnglish() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.endsWith("zh") || lang.endsWith("en")) {
            return true;
        }
        return false;
    }

    /**
     * "10" gives 25.3807…, narrowed to float and truncated to one place as "25.3". Unparseable or
     * zero input gives "0.0".
     */
    public static String inchesToCm(String inchesc) {
        return String.valueOf(roundToDecimal((float) (parseDoubleOrDefault(inchesc, 0.0d) * 2.5380710659898478d), 0.0d));
    }

    /**
     * Multiplies by 0.454 and truncates to one decimal place; empty, zero or unparseable input
     * gives "0.0".
     */
    public static String poundsToKg(String kgc) {
        return String.valueOf(roundToDecimal((float) (parseDoubleOrDefault(kgc, 0.0d) * 0.454d), 0.0d));
    }

    /**
     * "2" gives 2 × 3.281 = 6.562, truncated to two places as "6.56".
     */
    public static String metersToFeet(String feets) {
        return String.valueOf(roundToScale((float) (parseDoubleOrDefault(feets, 0.0d) * 3.281d), 2, 0.0d));
    }

    public static int getTargetValue(Context mContext, Session session, int targetType) {
        int defaultWeight = 60;
        double targetValue;
        // The profile holds metric values whatever unit the band shows.
        String value;
        double defaultValue;
        switch (targetType) {
            case 10000:
                // The zero test covers any text that parses to zero, such as "0.00", as well as
                // empty or unparseable text, so those return the fallback directly.
                if (parseDoubleOrDefault(session.getHeight(), 0.0d) == 0.0d) {
                    return 170;
                }
                value = session.getHeight();
                defaultValue = 170.0d;
                break;
            case 10001:
                if (parseDoubleOrDefault(session.getWeight(), 0.0d) == 0.0d) {
                    return defaultWeight;
                }
                value = session.getWeight();
                defaultValue = 60.0d;
                break;
            default:
                return 0;
        }
        targetValue = parseDoubleOrDefault(value, defaultValue);
        // The int cast drops the fraction, so a stored height of "172.8" returns 172.
        return (int) targetValue;
    }

    /**
     * Both ASCII and full-width commas are stripped, so "1,234" gives 1234. "0" and "0.0" return
     * defaultValue, and text with a decimal point, such as "1.5", throws NumberFormatException to
     * the caller.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (isEmptyValue(value) || value.equals("0") || value.equals("0.0")) {
            return defaultValue;
        }
        return Integer.parseInt(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Unlike parseIntOrDefault, "0" parses to 0 here; only empty values and "0.0" return
     * defaultValue.
     */
    public static int parseIntAllowZero(String value, int defaultValue) {
        if (isEmptyValue(value) || value.equals("0.0")) {
            return defaultValue;
        }
        return Integer.parseInt(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Long version of parseIntOrDefault, with the same comma stripping and the same fallbacks for
     * empty, "0" and "0.0".
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        if (isEmptyValue(value) || value.equals("0") || value.equals("0.0")) {
            return defaultValue;
        }
        return Long.parseLong(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * 7 gives "07" and 12 gives "12"; values of 100 or more are returned unpadded.
     */
    public static String formatTwoDigits(int number) {
        return number < 10 ? "0" + number : number + "";
    }

    /**
     * Same result as formatTwoDigits; 7 gives "07".
     */
    public static String padTwoDigits(int number) {
        if (number < 10) {
            return "0" + String.valueOf(number);
        }
        return String.valueOf(number);
    }

    /**
     * The MAC address is preferred. Because isEmptyValue also treats the literal strings "false"
     * and "null" as empty, those values fall back to the IMEI too.
     */
    public static String getDeviceIdentifier(Context context) {
        String MAC = DevicesUtils.getDeviceMacAdr(context);
        if (isEmptyValue(MAC)) {
            return DevicesUtils.getIMEI(context);
        }
        return MAC;
    }

    /**
     * The server's address: the server_host preference when one is set, else the server_host
     * string resource.
     */
    public static String getServerHost() {
        // Takes its Context from the application singleton, so it can be called without a Context.
        Context context = ZeronerMyApplication.getInstance();
        return PrefUtil.getString(context, "server_host", context.getString(R.string.server_host));
    }

    /**
     * Returns the first run of digits only, so "abc12d34" gives "12" and "-1.5" gives "1". Text
     * without digits gives an empty string, and null text throws from the matcher.
     */
    public static String extractFirstNumber(String text) {
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * The literal strings "false" and "null" count as empty here, so both return defaultValue.
     */
    public static String defaultIfEmpty(String value, String defaultValue) {
        if (isEmptyValue(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * setBit(2, 1) gives 0b101 = 5. Java shifts an int by the low five bits of index only, so an
     * index of 32 acts like 0.
     */
    public static int setBit(int index, int etValue) {
        return (1 << index) | etValue;
    }

    /**
     * clearBit(0, 5) clears bit 0 of 0b101 and gives 4.
     */
    public static int clearBit(int index, int etValue) {
        return (~(1 << index)) & etValue;
    }

    /**
     * isBitSet(2, 5) is true, and isBitSet(1, 5) is false.
     */
    public static boolean isBitSet(int index, int etValue) {
        return ((etValue >> index) & 1) == 1;
    }

    /**
     * The payload is capped at 140 UTF-8 bytes and sent as a Notification under
     * "CMD_PROJECT_PUBLIC" with code 1048622. Its map holds the command key `what` and the text.
     * Any exception while encoding or sending is printed and swallowed, and nothing is sent.
     */
    public static void sendCommandData(Context mContext, String dataValue, int what) {
        isLegacyModel(mContext, ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());

        try {
            // The limit counts bytes, not chars: 50 CJK characters are 150 UTF-8 bytes, so they
            // are cut to 46 characters (138 bytes).
            if (dataValue.getBytes("UTF-8").length > 140) {
                dataValue = truncateToBytes(dataValue, 140);
            }
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("key", Integer.valueOf(what));
            dataMap.put("data_value", dataValue);
            Notification notification = new Notification("CMD_PROJECT_PUBLIC", null, 1048622, dataMap);
            Facede.getInstance().sendNotification(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each plain sport drawable to its "set_" counterpart; any other id returns early and
     * leaves the view's image unchanged.
     */
    public static void setSportIcon(ImageView iconView, int settedImg) {
        int temp;
        switch (settedImg) {
            case R.drawable.badminton_icon:
                temp = R.drawable.set_badminton_icon;
                break;
            case R.drawable.bady_exercise_icon:
                temp = R.drawable.set_badyexercise_icon;
                break;
            case R.drawable.basketball_icon:
                temp = R.drawable.set_basketball_icon;
                break;
            case R.drawable.body_building_icon:
                temp = R.drawable.set_bodybuilding_icon;
                break;
            case R.drawable.bowling_icon:
                temp = R.drawable.set_bowling_icon;
                break;
            case R.drawable.climb_icon:
                temp = R.drawable.set_climb_icon;
                break;
            case R.drawable.dance_icon:
                temp = R.drawable.set_dance_icon;
                break;
            case R.drawable.flat_brace_icon:
                temp = R.drawable.set_flatbrace_icon;
                break;
            case R.drawable.football_icon:
                temp = R.drawable.set_football_icon;
                break;
            case R.drawable.pull_up_icon:
                temp = R.drawable.set_pullup_icon;
                break;
            case R.drawable.push_up_icon:
                temp = R.drawable.set_pushup_icon;
                break;
            case R.drawable.riding_icon:
                temp = R.drawable.set_riding_icon;
                break;
            case R.drawable.rock_climbing_icon:
                temp = R.drawable.set_rockclimbing_icon;
                break;
            case R.drawable.run_icon:
                temp = R.drawable.set_run_icon;
                break;
            case R.drawable.shuttlecock_icon:
                temp = R.drawable.set_shuttlecock_icon;
                break;
            case R.drawable.sit_up_icon:
                temp = R.drawable.set_situp_icon;
                break;
            case R.drawable.skiing_icon:
                temp = R.drawable.set_skiing_icon;
                break;
            case R.drawable.skipping_icon:
                temp = R.drawable.set_skipping_icon;
                break;
            case R.drawable.stating_icon:
                temp = R.drawable.set_stating_icon;
                break;
            case R.drawable.table_tennis_icon:
                temp = R.drawable.set_tabletennis_icon;
                break;
            case R.drawable.tennis_icon:
                temp = R.drawable.set_tennis_icon;
                break;
            case R.drawable.vollegball_icon:
                temp = R.drawable.set_vollegball_icon;
                break;
            case R.drawable.walk_icon:
                temp = R.drawable.set_walk_icon;
                break;
            case R.drawable.yoga_icon:
                temp = R.drawable.set_yoga_icon;
                break;
            default:
                return;
        }
        iconView.setImageResource(temp);
    }

    /**
     * Linear scan over every SportNewType; the first constant whose sport value equals the id
     * wins, and null is returned when none matches.
     */
    public static SportNewType getSportTypeByValue(int settedImg) {
        try {
            SportNewType[] sts = SportNewType.values();
            for (int i = 0; i < sts.length; i++) {
                if (sts[i].getSportValue() == settedImg) {
                    return sts[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The 16 digest bytes become 32 lowercase hex characters. Any exception inside the try,
     * including a NullPointerException for null text, returns null.
     */
    public static String md5Hex(String text) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // getBytes() uses the platform default charset, so the hash depends on it for
            // non-ASCII text.
            byte[] input = text.getBytes();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            byte[] hash = digest.digest();
            int length = hash.length;
            char[] hex = new char[length * 2];
            int pos = 0;
            for (int i = 0; i < length; i++) {
                byte b = hash[i];
                // Masking with 0xf after the shift drops the sign extension of negative bytes, so
                // a byte of -1 gives "ff".
                hex[pos++] = hexDigits[b >> 4 & 0xf];
                hex[pos++] = hexDigits[b & 0xf];
            }
            return new String(hex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whitespace-only text such as " " is not treated as empty.
     */
    public static boolean isEmptyValue(String text) {
        return text == null || text.equals("") || text.length() <= 0 || text.equals("false") || text.equals("null");
    }

    // Collects the set bits 6..0, highest first
    public static ArrayList<Integer> getSetBitIndexes(int number) {
        ArrayList<Integer> indexes = new ArrayList<>();
        try {
            // Bits above 6 are ignored: 69 (0b1000101) gives [6, 2, 0].
            for (int j = 6; j >= 0; j--) {
                if (isBitSet(j, number)) {
                    indexes.add(j);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indexes;
    }

    /**
     * Posts code 1048581 with the flag as a Boolean payload under "CMD_PROJECT_PUBLIC".
     */
    private static void notifyLanguageChanged(boolean isSwitchLanguage) {
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048581, Boolean.valueOf(isSwitchLanguage)));
    }

    /**
     * Compares the configuration language with the last one saved under "Language". On a change it
     * saves the new value and notifies only while Bluetooth is connected. With no connection
     * nothing is saved, so the same change is found again on the next call.
     */
    public static void syncLanguageSetting(Context context) {
        if (context == null) {
            return;
        }
        try {
            String langual = context.getResources().getConfiguration().locale.getLanguage();
            String local_langual = PrefUtil.getString(context, "Language", "");
            ZeronerMyApplication.getInstance().getSession();
            if (!defaultIfEmpty(langual, "").equals(local_langual)) {
                // The flag sent is true for a non-Chinese locale and false for a Chinese one.
                if (isNotChineseLocale(context)) {
                    if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                        PrefUtil.putString(context, "Language", langual);
                        notifyLanguageChanged(true);
                    }
                } else {
                    if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                        PrefUtil.putString(context, "Language", langual);
                        notifyLanguageChanged(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for any char outside ASCII, since UTF-8 encodes those in two or more bytes; 'é' takes
     * two.
     */
    public static boolean isMultiByteChar(char c) throws UnsupportedEncodingException {
        return String.valueOf(c).getBytes("UTF-8").length > 1;
    }

    /**
     * A missing or empty stored model counts as legacy. Otherwise the upper-cased model is matched
     * against "I5+", "I7" and "V6", so a model such as "I7S" also qualifies.
     */
    public static boolean isLegacyModel(Context mContext, String mac) {
        String currentModel = SettingsStore.getSettingString(mContext, mac, "GUJIAN_MODEL");
        return isEmptyValue(currentModel) || currentModel.toUpperCase().contains("I5+") || currentModel.toUpperCase().contains("I7") || currentModel.toUpperCase().contains("V6");
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Unlike the other model checks this one does not upper-case, so only an uppercase "I6"
     * matches. A missing device record throws inside the try and gives false.
     */
    public static boolean isI6Model() {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            String model = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId()).getBluetoothDeviceModel();
            if (!isEmptyValue(model) && model.contains("I6")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null or empty input is returned as is. A maxBytes of zero or less, or a string that already
     * fits, returns the whole re-decoded string.
     */
    public static String truncateToBytes(String str, int maxBytes) throws UnsupportedEncodingException {
        if (str == null || "".equals(str)) {
            return str;
        }
        // Encodes with the platform default charset and decodes as UTF-8, and the rest of the
        // method measures this decoded copy.
        String tmpStr = new String(str.getBytes(), "UTF-8");
        if (maxBytes <= 0 || maxBytes >= tmpStr.getBytes("UTF-8").length) {
            return tmpStr;
        }
        StringBuffer result = new StringBuffer();
        // The loop walks chars, and each char shrinks the remaining budget by its UTF-8 length.
        for (int i = 0; i < maxBytes && i < tmpStr.length(); i++) {
            char c = tmpStr.charAt(i);
            int len = String.valueOf(c).getBytes("UTF-8").length;
            if (i + len > maxBytes) {
                break;
            }
            result.append(c);
            // Trace for "a中b" with maxBytes 4: 'a' fits (0+1 ≤ 4); '中' fits (1+3 ≤ 4) and the
            // budget drops to 2; the loop then stops because i = 2 is not below 2, giving "a中" at
            // exactly 4 bytes.
            maxBytes -= len - 1;
        }
        return result.toString();
    }

    /**
     * Reads the input as compact year, month, day digits and reformats it with formatStr. A
     * ParseException gives an empty string, and an invalid formatStr throws before the try is
     * reached.
     */
    @SuppressLint({"SimpleDateFormat"})
    public static String convertDateFormat(String dateStr, String formatStr) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat(formatStr);
        String dateString = "";
        try {
            return sdf2.format(sdf1.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString;
        }
    }

    /**
     * Case-insensitive check for "I7", "I6HR" or "I6H9" in the bound device's model. A missing
     * record, a null model or any lookup failure gives false.
     */
    public static boolean hasHeartRateModel() {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            TbV3BraceletDeviceModel userModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            Log.d("HeartUtils", "isHasHeart: kkkkkkkk");
            if (userModel != null) {
                String model = userModel.getBluetoothDeviceModel();
                Log.d("HeartUtils", "isHasHeart: " + model);
                if (model.toUpperCase().contains("I7") || model.toUpperCase().contains("I6HR") || model.toUpperCase().contains("I6H9")) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the bound device record exists and its upper-cased model contains "I3"; any
     * exception gives false.
     */
    public static boolean isI3Model() {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            TbV3BraceletDeviceModel userModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (userModel == null || !userModel.getBluetoothDeviceModel().toUpperCase().contains("I3")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive, so "i6hr" also matches. A missing record or any exception gives false.
     */
    public static boolean isI6Bracelet(Context mContext) {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel == null || !deviceModel.getBluetoothDeviceModel().toUpperCase().contains("I6")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored model as is, which may be null if the record holds none. When no record
     * is found or the lookup throws, it returns "I7S".
     */
    public static String getBraceletModel() {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                return deviceModel.getBluetoothDeviceModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "I7S";
    }

    /**
     * "activity" is the ActivityManager service name. Up to 150 running services are checked for
     * one whose class name equals BluetoothService's.
     */
    public static boolean isBluetoothServiceRunning(Context context) {
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context.getSystemService("activity")).getRunningServices(150);
        boolean isRunning = false;
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.getClassName().equals(BluetoothService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Surrounding whitespace is allowed. " a.b@x-y.com " matches: "a" and ".b" make the local
     * part, "x" and "-y" the domain, and ".com" the final letters-only label. Null input throws
     * from the matcher.
     */
    public static boolean isValidEmail(String strEmail) {
        return Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$").matcher(strEmail).matches();
    }

    /**
     * Swaps elements in place from both ends and returns the same array, or null when it is empty.
     * For length 4 the loop swaps 0↔3 and 1↔2, then stops when 3 > 4 fails.
     */
    private static String[] reverseArray(String[] arr) {
        int i = arr.length - 1;
        int j = 0;
        while (i > j * 2) {
            String t = arr[j];
            arr[j] = arr[i - j];
            arr[i - j] = t;
            j++;
        }
        if (arr.length > 0) {
            return arr;
        }
        return null;
    }

    /**
     * Lowercases, splits on colons, reverses the groups and joins them: "AA:BB:CC:DD:EE:FF" gives
     * "ffeeddccbbaa". Null gives "".
     */
    public static String normalizeMacAddress(String str) {
        String returnStr = "";
        if (str == null) {
            return returnStr;
        }
        for (String k : reverseArray(new String(str.toLowerCase().toCharArray()).split(":"))) {
            returnStr = returnStr + k;
        }
        return returnStr;
    }

    /**
     * Only uppercase hex matches, so "aa:bb:cc:dd:ee:ff" is rejected. Null input throws inside the
     * try and returns false.
     */
    public static boolean isValidMacAddress(String macAddressString) {
        try {
            return Pattern.compile("[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}").matcher(macAddressString).matches();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empty values give 0, and "0" parses to 0. Commas are stripped as in parseIntOrDefault, and
     * other non-integer text throws NumberFormatException.
     */
    public static int parseIntOrZero(String data) {
        if (isEmptyValue(data)) {
            return 0;
        }
        return Integer.parseInt(data.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Formats with the default locale and time zone.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Same as getCurrentDate, with the 24-hour time added.
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Starts at true and turns false only when a device record with a non-empty model is found. A
     * null model or any lookup exception leaves it true.
     */
    public static boolean isNoBraceletBound(Context context) {
        boolean isNoBracelet = true;
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null && !deviceModel.getBluetoothDeviceModel().equals("")) {
                isNoBracelet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNoBracelet;
    }

    /**
     * Reads the resource configuration language, so "zh" gives false. A null context throws inside
     * the try and leaves the result true.
     */
    public static boolean isNotChineseLocale(Context context) {
        boolean isNotChinese = true;
        try {
            if (context.getResources().getConfiguration().locale.getLanguage().contains("zh")) {
                isNotChinese = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNotChinese;
    }
}
