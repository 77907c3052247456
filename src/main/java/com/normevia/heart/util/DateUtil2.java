/*
 * Converts between dates, times and display strings for day, week and month views. Most methods
 * build a new SimpleDateFormat per call, in the default locale and time zone unless Locale.US is
 * given, and move dates with Calendar. Day strings are mostly compact yyyyMMdd, and weeks run
 * Sunday to Saturday. getWeekOfYear, getCurrentWeekOfYear and getWeekOfYearFor lower the
 * calendar's week number by one when a one-day first week counts, and getWeekRange raises it back,
 * so their numbers round-trip. Caught failures are printed and turned into 0, 1, "" or the current
 * date instead of being thrown.
 */
package com.normevia.heart.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.normevia.heart.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil2 {

    public static final String FORMAT_YMD = "yyyyMMdd";
    public static final String FORMAT_ISO = "yyyy-MM-dd";

    /**
     * Today as a number, e.g. "20240306" becomes 20240306, so days compare in order as plain ints;
     * 0 if parsing fails.
     */
    public static int getTodayInt() {
        try {
            return Integer.parseInt(formatDate(System.currentTimeMillis(), FORMAT_YMD));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * month is zero-based like Calendar.MONTH, hence the +1: month 1 is February, giving 29 for
     * 2024 and 2000 but 28 for 1900, since century years leap only when divisible by 400. Any
     * month outside 0..11 returns -1.
     */
    public static int getDaysInMonth(int year, int month) {
        switch (month + 1) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                    return 29;
                } else {
                    return 28;
                }

        }
        return -1;
    }

    /**
     * Goes through the Date overload, so the same Sunday-start week numbering applies.
     */
    public static int getWeekOfYear(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return getWeekOfYear(c.getTime());
    }

    public static int getCalendarField(long times, int field) {

        Calendar calendar = Calendar.getInstance();
        return getCalendarField(calendar, times, field);

    }

    /**
     * When date does not parse, the calendar keeps its initial time, so the current year is
     * returned.
     */
    public static int getYear(String date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        if (d != null) {
            c.setTime(d);
        }

        return c.get(Calendar.YEAR);
    }


    /**
     * The passed calendar is moved to times, so a caller's own instance loses its previous time.
     * MONTH comes back 1-based (March is 3) and DAY_OF_WEEK as Sunday 0 through Saturday 6; any
     * field not listed, such as WEEK_OF_YEAR, yields 0.
     */
    public static int getCalendarField(Calendar calendar, long times, int field) {
        calendar.setTimeInMillis(times);

        switch (field) {
            case Calendar.HOUR:
                return calendar.get(Calendar.HOUR);
            case Calendar.HOUR_OF_DAY:
                return calendar.get(Calendar.HOUR_OF_DAY);
            case Calendar.MINUTE:
                return calendar.get(Calendar.MINUTE);
            case Calendar.SECOND:
                return calendar.get(Calendar.SECOND);
            case Calendar.YEAR:
                return calendar.get(Calendar.YEAR);
            case Calendar.MONTH:
                return calendar.get(Calendar.MONTH) + 1;
            case Calendar.DAY_OF_MONTH:
                return calendar.get(Calendar.DAY_OF_MONTH);
            case Calendar.DAY_OF_WEEK:
                return calendar.get(Calendar.DAY_OF_WEEK) - 1;
            default:
                return 0;
        }

    }

    /**
     * When the locale counts a week holding just one January day as week 1, the number is lowered
     * so that partial week is 0; otherwise the calendar's own number is kept.
     */
    public static int getWeekOfYear(Date c) {
        Calendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.set(c.getYear(), 0, 1);
        if (cal.getMinimalDaysInFirstWeek() == 1) {
            cal.setTime(c);
            return cal.get(Calendar.WEEK_OF_YEAR) - 1;
        } else {
            cal.setTime(c);
            return cal.get(Calendar.WEEK_OF_YEAR);
        }


    }

    /**
     * Empty input and any parse failure both give 0; the string is read in the default time zone.
     */
    public static long parseToMillis(String dateTime, String format) {
        if (HeartUtils.isEmptyValue(dateTime)) {
            return 0;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(dateTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * 比如 1 转换为 "01" 如果 是12,则会生成 "12"
     */
    public static String padTwoDigits(int value) {
        String str = "";
        if (value < 10) {
            str = "0" + value;
        } else {
            str = value + "";
        }
        return str;
    }

    /**
     * Index 0 holds sunday, then 1 to 6 hold saturday, friday, thursday, wednesday, tuesday and
     * monday in that order; any index outside 0..6 gives the error string.
     */
    public static String getWeekdayName(int day, Context context) {
        String[] weekdayString = new String[7];
        weekdayString[0] = context.getResources().getString(R.string.sunday);
        weekdayString[1] = context.getResources().getString(R.string.saturday);
        weekdayString[2] = context.getResources().getString(R.string.friday);
        weekdayString[3] = context.getResources().getString(R.string.thursday);
        weekdayString[4] = context.getResources().getString(R.string.wednesday);
        weekdayString[5] = context.getResources().getString(R.string.tuesday);
        weekdayString[6] = context.getResources().getString(R.string.monday);
        if (day < 0 || day > 6) {
            return context.getResources().getString(R.string.error);
        }
        return weekdayString[day];
    }


    /**
     * 将分钟数转换为时间
     *
     * @param use24hours 是否使用24小时制。 是则格式为 09:00，否则为 09:00 AM
     */
    public static String formatMinutes(int minutes, boolean use24hours) {

        // Hours are not wrapped at 24; e.g. 545 minutes splits into hour 9 and minute 5 before
        // each is formatted.
        String hh = HeartUtils.formatTwoDigits(minutes / 60);
        String mm = HeartUtils.formatTwoDigits(minutes % 60);
        String time = hh + ":" + mm;
        // to12HourTime maps the hour into 01..12, e.g. "13:30" to "01:30"; AM or PM comes from the
        // minute count alone, below or from 720 (noon).
        if (!use24hours) {
            time = to12HourTime(time);
            if (minutes < 60 * 12) {
                time += " AM";
            } else {
                time += " PM";
            }

        }
        return time;
    }

    /**
     * 1 when the bound band shows dates day first (its TARGET_FORMAT setting, on by default),
     * else 0; the style formatDate(long, int) takes.
     */
    public static int getDateStyle() {
        ZeronerMyApplication app = ZeronerMyApplication.getInstance();
        // The setting is stored per device, under the id of the session's current Bluetooth
        // device.
        return SettingsStore.getSettingBoolean(app, app.getSession().getBluetoothDeviceId(), "TARGET_FORMAT", true) ? 1 : 0;
    }

    /**
     * Millis of a time given in units of unitMillis milliseconds (1 for a time already in millis).
     */
    public static long convertTime(long time, int unitMillis) {
        return time * unitMillis;
    }

    /**
     * Style 1 gives dd-MM-yyyy, any other MM-dd-yyyy.
     */
    public static String formatDate(long time, int style) {
        // E.g. 6 March 2024 prints as "06-03-2024" with style 1 and "03-06-2024" with style 0.
        return formatDate(time, style == 1 ? "dd-MM-yyyy" : "MM-dd-yyyy");
    }

    public static String formatDate(long time, String targetFormat) {
        try {
            // An invalid pattern makes the constructor throw, which the catch turns into "".
            SimpleDateFormat sdf = new SimpleDateFormat(targetFormat);
            return sdf.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * "20240228" with num 2 gives "20240301" because 2024 has 29 February; num 0 just re-formats
     * the parsed date, and unparsable input gives "".
     */
    public static String addDays(String date, int num) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            Date d = format.parse(date);
            c.setMinimalDaysInFirstWeek(7);
            c.setTime(d);
            if (num != 0) {
                c.add(Calendar.DAY_OF_MONTH, num);
            }

            return format.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }


    /**
     * @param showDate yyyyMMdd格式时间
     * @return yyyy-MM-dd格式时间
     */
    public static String formatDisplayDate(String showDate, Context context) {
        // Both branches format millis as yyyy-MM-dd, so today and other days look alike, e.g.
        // "20240306" becomes "2024-03-06".
        long millis = parseToMillis(showDate, DateUtil2.FORMAT_YMD);
        String today = DateUtil2.FORMAT_YMD;
        String format = DateUtil2.FORMAT_ISO;
        if (showDate.equals(DateUtil2.formatDate(System.currentTimeMillis(), today))) {
            return DateUtil2.formatDate(millis, format);
        } else {
            return DateUtil2.formatDate(millis, format);
        }
    }

    /**
     * @param target_format SimpleDateFormat 的格式
     * @return 该周的周日和周六
     */
    public static String[] getWeekRange(int year, int week,
                                        String target_format) {
        String[] dates = new String[2];
        try {

            Calendar c = Calendar.getInstance();
            // clear() drops the current date so only the year, week and weekday set below decide
            // the result.
            c.clear();
            c.set(Calendar.YEAR, year);
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            // Adds back the one that the week-of-year methods subtract when a one-day first week
            // counts, so a number from getWeekOfYearFor maps to the same week here.
            if (c.getMinimalDaysInFirstWeek() == 1) {
                c.set(Calendar.WEEK_OF_YEAR, week + 1);
            } else {
                c.set(Calendar.WEEK_OF_YEAR, week);
            }

            // Sunday and then Saturday of the chosen week, formatted with target_format; if
            // anything throws, both entries stay null.
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            SimpleDateFormat sdf = new SimpleDateFormat(target_format);
            String start = sdf.format(c.getTime());
            c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            String end = sdf.format(c.getTime());
            dates[0] = start;
            dates[1] = end;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return dates;
    }



    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * month is 1-based here: month 1 with 2024 builds "202401", steps back to December and returns
     * 12. A parse failure returns 1.
     */
    public static int getPreviousMonth(int month, int year) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        try {
            Date date = format.parse("" + year + (month < 10 ? "" + "0" + month : month));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, -1);
            return c.get(Calendar.MONTH) + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;


    }

    /**
     * @param date yyyyMMdd
     * @return 和java默认不同，周日是0
     */
    public static int getDayOfWeek(String date) {
        // E.g. "20240306", a Wednesday, has DAY_OF_WEEK 4 and gives 3; an unparsable date falls
        // back to today's weekday.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.SUNDAY);

        if (d != null) {
            c.setTime(d);
        }
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * @param ymd yyyyMMdd
     * @return 星期几的国际化String
     */
    public static String getWeekdayNameOf(String ymd, Context context) {
        String weekDay = "";
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        try {
            // On a parse failure the calendar keeps the current time, so today's weekday name is
            // returned.
            cal.setTime(myFmt.parse(ymd));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Each line replaces weekDay only when its weekday matches, so exactly one of the seven
        // sets the result.
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.SUNDAY ? context.getResources().getString(R.string.sunday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.MONDAY ? context.getResources().getString(R.string.monday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.TUESDAY ? context.getResources().getString(R.string.tuesday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.WEDNESDAY ? context.getResources().getString(R.string.wednesday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.THURSDAY ? context.getResources().getString(R.string.thursday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.FRIDAY ? context.getResources().getString(R.string.friday) : weekDay;
        weekDay = cal.get(cal.DAY_OF_WEEK) == Calendar.SATURDAY ? context.getResources().getString(R.string.saturday) : weekDay;


        return weekDay;
    }

    /**
     * @param targetFormat 输入和返回的格式
     */
    public static String getPreviousDay(String date, String targetFormat) {

        // Parsing and formatting share targetFormat, so the output keeps the input's shape:
        // "20240301" with yyyyMMdd gives "20240229". A parse failure returns "".
        SimpleDateFormat format = new SimpleDateFormat(targetFormat);
        try {
            Date d = format.parse(date);


            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH, -1);

            return format.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";

    }


    /**
     * Mirrors getPreviousMonth: month 12 with 2023 rolls over to January and returns 1, which is
     * also the failure value.
     */
    public static int getNextMonth(int month, int year) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        try {
            Date date = format.parse("" + year + (month < 10 ? "" + "0" + month : month));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, 1);
            return c.get(Calendar.MONTH) + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * 当前日期 ，格式yyyyMMdd
     */
    public static String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * 将yyyyMMdd转换显示
     */
    public static String formatDayMonth(String ymd) {
        String showDate = ymd;
        long millis = parseToMillis(showDate, DateUtil2.FORMAT_YMD);
        String today = DateUtil2.FORMAT_YMD;
        String format = "dd.MMM";
        // Both branches give millis as dd.MMM, a two-digit day and the default locale's short
        // month name.
        if (showDate.equals(DateUtil2.formatDate(System.currentTimeMillis(), today))) {
            return DateUtil2.formatDate(millis, format);
        } else {
            return DateUtil2.formatDate(millis, format);
        }
    }


    /**
     * @param yyyyMMddStr 输入和返回的格式
     */
    public static String getNextDay(String date, String yyyyMMddStr) {
        // yyyyMMddStr is the pattern for both parse and output; "20231231" with yyyyMMdd gives
        // "20240101".
        SimpleDateFormat format = new SimpleDateFormat(yyyyMMddStr);
        try {
            Date d = format.parse(date);


            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH, 1);

            return format.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * @return 当前年的第几周
     */
    public static int getCurrentWeekOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.setTimeInMillis(System.currentTimeMillis());

        // Same rule as getWeekOfYear(Date): one is subtracted when a one-day first week counts as
        // week 1.
        if (cal.getMinimalDaysInFirstWeek() == 1) {
            cal.setTimeInMillis(System.currentTimeMillis());
            return cal.get(Calendar.WEEK_OF_YEAR) - 1;
        } else {
            cal.setTimeInMillis(System.currentTimeMillis());
            return cal.get(Calendar.WEEK_OF_YEAR);
        }

    }

    /**
     * 获取年龄: 算法是：当前年减出生年。 如果当前的月小于出生月。则减一。否则，判断当前的日是否小于出生日。 如果小于，则再次减一。否则不减
     *
     * @param birthDate  出生日
     * @param inputPatter 出生日的格式。
     */
    public static int getAgeInYears(String birthDate, String inputPatter) {
        try {
            // birth is parsed with the caller's pattern; a birth after now throws, and the catch
            // turns that into 0 like any parse failure.
            Date birth = new SimpleDateFormat(inputPatter).parse(birthDate);
            Calendar now = Calendar.getInstance();
            if (now.getTime().before(birth)) {
                throw new IllegalArgumentException("failed!");
            }
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH) + 1;
            int nowDay = now.get(Calendar.DAY_OF_MONTH);

            // now is reused for the birth fields once today's year, month and day are saved.
            now.setTime(birth);
            int birthYear = now.get(Calendar.YEAR);
            int birthMonth = now.get(Calendar.MONTH) + 1;
            int birthDay = now.get(Calendar.DAY_OF_MONTH);
            int age = nowYear - birthYear;
            // Born 20000615: on 20240614 the age is 24 - 1 = 23, on 20240615 it is 24. Someone
            // born 29 February gains a year on 1 March in non-leap years, since month 3 > 2.
            if (nowMonth > birthMonth || (nowMonth == birthMonth && nowDay >= birthDay)) {
                return age;
            }
            return age - 1;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return 0;
    }


    /**
     * @return 返回 格式为 dd.MMM-dd.MMM
     */
    public static String getWeekRangeText(int year, int w) {
        // dd.MMM gives strings such as "03.Mar", so the result reads like "03.Mar-09.Mar" for a
        // Sunday-to-Saturday week.
        String[] ds = DateUtil2.getWeekRange(year, w, "dd.MMM");
        return ds[0] + "-" + ds[1];
    }

    public static String getWeekStart(String date) {
        Calendar c1 = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        try {
            Date origin = format.parse(date);
            c1.setTime(origin);
            c1.setMinimalDaysInFirstWeek(1);
            // Steps back DAY_OF_WEEK - 1 days to Sunday: 20240306, a Wednesday (4), goes back 3
            // days to 20240303, and a Sunday stays put.
            c1.add(Calendar.DAY_OF_MONTH, -c1.get(Calendar.DAY_OF_WEEK) + 1);
            return format.format(c1.getTime());


        } catch (Exception e) {
            e.printStackTrace();
        }


        return "";
    }

    /**
     * @return 本周的起始日期
     */
    public static String getCurrentWeekStart() {
        Calendar c1 = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        try {
            c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            c1.setMinimalDaysInFirstWeek(7);
            c1.setTimeInMillis(System.currentTimeMillis());
            // Today moves back DAY_OF_WEEK - 1 days to Sunday, e.g. a Wednesday (4) by 3 days; a
            // Sunday is returned as is.
            if (c1.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                c1.add(Calendar.DAY_OF_MONTH, -c1.get(Calendar.DAY_OF_WEEK) + 1);
            }

            return format.format(c1.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return "";
    }

    public static String getWeekEnd(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            Calendar c2 = Calendar.getInstance();
            // Six days after getWeekStart's Sunday is Saturday: 20240306 gives 20240309. If the
            // start is "" its parse throws and "" is returned.
            Date origin = f.parse(getWeekStart(date));
            c2.setTime(origin);
            c2.add(Calendar.DAY_OF_MONTH, 6);
            return f.format(c2.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param iso yyyyMMdd
     * @return 一年中的第几周，第一周最少一天时减一
     */
    public static int getWeekOfYearFor(String iso) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        try {
            cal.setTime(format.parse(iso));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure the calendar keeps the current time, so the current week's number is
        // used.
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        cal.add(Calendar.DAY_OF_MONTH, -7);
        cal.set(cal.get(Calendar.YEAR), 0, 1);
        if (cal.getMinimalDaysInFirstWeek() == 1) {
            return week - 1;
        } else {
            return week;
        }
    }


    /**
     * @return 当前时间，格式为 HH:mm
     */
    public static String getCurrentTime() {
        // Pads both parts by hand in 24-hour form, e.g. 9:05 becomes "09:05".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        String hourStr = "" + hour;
        String minStr = "" + min;
        if (hour < 10) {
            hourStr = "0" + hour;
        }
        if (min < 10) {
            minStr = "0" + min;
        }
        return hourStr + ":" + minStr;

    }

    public static String getPreviousDayYmd(String ymd) {
        // Day before ymd in yyyyMMdd, or "" when it does not parse.
        return DateUtil2.getPreviousDay(ymd, DateUtil2.FORMAT_YMD);
    }

    public static String getNextDayYmd(String ymd) {

        // Day after ymd in yyyyMMdd, or "" when it does not parse.
        return DateUtil2.getNextDay(ymd, DateUtil2.FORMAT_YMD);

    }

    @SuppressLint("SimpleDateFormat")
    public static String to12HourTime(String time24) {
        String time12 = null;
        Date dates = new Date();
        String formart = "yyyy-MM-dd hh:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(formart);
        // The date prefix only lets the yyyy-MM-dd hh:mm pattern parse; the lenient parser accepts
        // hours 13..23 against hh, and formatting maps them to 01..11, e.g. "13:30" becomes
        // "01:30". On a parse failure dates keeps the current time, which is formatted instead.
        String timeStatus = "1993-05-05 " + time24;
        try {
            dates = sdf.parse(timeStatus);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm");

        time12 = sdfs.format(dates);
        return time12;
    }

    /**
     * yyyyMMdd -&gt; yyyy-MM-dd
     *
     * @param ymd yyyyMMdd
     * @return yyyy-MM-dd
     */
    public static String convertYmdToDash(String ymd) {
        // Locale.US keeps ASCII digits whatever the device locale; "20240306" gives "2024-03-06",
        // and unparsable input gives "".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        try {
            Date date = format.parse(ymd);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * yyyy-MM-dd -&gt;yyyyMMdd
     *
     * @param ymdDash yyyy-MM-dd
     * @return yyyyMMdd
     */
    public static String convertDashToYmd(String ymdDash) {
        // E.g. "2024-03-06" gives "20240306"; unparsable input gives "".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        try {
            Date date = format.parse(ymdDash);
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 将 yyyy-mm-dd的字符串转换为 dd-mm-yyyy
     *
     * @param ymddash 格式为 yyyy-mm-dd
     * @return 返回格式为 dd-mm-yyyy
     */
    public static String convertYmdDashToDmy(String ymddash) {
        // E.g. "2024-03-06" gives "06-03-2024"; unparsable input gives "".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        try {
            Date date = format.parse(ymddash);
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将  dd-mm-yyyy 的字符串转换为 yyyy-mm-dd
     *
     * @param dmyDash 输入 格式为 dd-mm-yyyy
     * @return 输出 格式为 yyyy-mm-dd
     */
    public static String convertDmyToYmdDash(String dmyDash) {
        // E.g. "06-03-2024" gives "2024-03-06"; unparsable input gives "".
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy",
                Locale.US);
        try {
            Date date = format.parse(dmyDash);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

}
