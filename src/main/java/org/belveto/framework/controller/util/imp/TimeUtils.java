/*
 * Turns epoch milliseconds into date and time text. getCurrentTime and getTimeFormat both pass a
 * millisecond value to formatTime. formatTime reads the fields through a Calendar and builds the
 * text by hand, choosing the layout from whichever FORMAT constant the caller gave. getFormatTime
 * instead parses a decimal millisecond string and uses SimpleDateFormat with one fixed pattern.
 */
package org.belveto.framework.controller.util.imp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 時間クラス
 * 
 */
public class TimeUtils {

	/*
	 * 時間フォーマット例
	 * YYYY: 年
	 * MM: 月
	 * DD: 日
	 * hh: 時
	 * mm: 分
	 * ss: 秒
	 * 
	 * 使い方：以下のフォーマット定数のいずれかを指定する。該当しない場合は FORMAT1 の形式となる。
	 * 
	 */
	// 2011-02-23 18:30:50
	public static final String FORMAT1 = "YYYY-MM-DD hh:mm:ss";
	// 11/02/23 18:35:45
	public static final String FORMAT2 = "YY/MM/DD hh:mm:ss";
	// 2011-02-23
	public static final String FORMAT3 = "YYYY-MM-DD";
	// 11/02/23
	public static final String FORMAT4 = "YY/MM/DD";
	// 18:30:50
	public static final String FORMAT5 = "hh:mm:ss";
	// 18:30
	public static final String FORMAT6 = "hh:mm";
	// 11/02/23 18:35
	public static final String FORMAT7 = "YY/MM/DD hh:mm";
	// 2011-02-23 18:30
	public static final String FORMAT8 = "YYYY-MM-DD hh:mm";
	// 02-23
	public static final String FORMAT9 = "MM-DD";
	// 02/23
	public static final String FORMAT10 = "MM/DD";
	// 02-23 18:30:50
	public static final String FORMAT11 = "MM-DD hh:mm:ss";
	// 02-23 18:30
	public static final String FORMAT12 = "MM-DD hh:mm";
	// 02/23 18:30:50
	public static final String FORMAT13 = "MM/DD hh:mm:ss";
	// 02/23 18:30
	public static final String FORMAT14 = "MM/DD hh:mm";
	
	/**
	 * 時間表示をフォーマットする
	 * 
	 * @param strFormat 時間表示フォーマットに指定する
	 * @param milliseconds 時間
	 * @return 表示された時間
	 */
	private static String formatTime(String strFormat, long milliseconds){
		StringBuffer sb = new StringBuffer();
		String min = null;
		String sec = null;
		// Calendar.getInstance uses the JVM default time zone and locale, so the same milliseconds
		// can print differently on another device.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milliseconds);
		
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added: February reads as 1 and becomes 2.
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);
		// HOUR_OF_DAY runs from 0 to 23, so 6 p.m. prints as 18, not 06.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		   // min holds the zero-padded month and sec the zero-padded day, not minutes and seconds;
		   // month 2 gives "02" and month 11 gives "11".
		   min = month<10? "0"+month : ""+month;
		   sec = date<10? "0"+date : ""+date;
		   String h = hour<10? "0"+hour : ""+hour;
		   String mm = minute<10? "0"+minute : ""+minute;
		   String ss = second<10? "0"+second : ""+second;
		   
		   // The constants are matched by string equality only and are never parsed as patterns. A
		   // null strFormat throws NullPointerException here, and any other unmatched string falls
		   // through to the last branch.
		   if(strFormat.equals(FORMAT1)){
			   sb.append(year).append("-").append(min).append("-").append(sec);
			   sb.append(" ").append(h).append(":").append(mm).append(":").append(ss);
		   } else if(strFormat.equals(FORMAT2)){
			   // The two-digit year is year % 100, so 2011 prints as 11; for 2011-02-23 18:35:45
			   // this branch gives 11/02/23 18:35:45.
			   sb.append(year%100).append("/").append(min).append("/").append(sec);
			   sb.append(" ").append(h).append(":").append(mm).append(":").append(ss);
		   } else if(strFormat.equals(FORMAT3)){
			   sb.append(year).append("-").append(min).append("-").append(sec);
		   } else if(strFormat.equals(FORMAT4)){
			   sb.append(year%100).append("/").append(min).append("/").append(sec);
		   } else if(strFormat.equals(FORMAT5)){
			   sb.append(h).append(":").append(mm).append(":").append(ss);
		   } else if(strFormat.equals(FORMAT6)){
			   sb.append(h).append(":").append(mm);
		   } else if(strFormat.equals(FORMAT7)){
			   sb.append(year%100).append("/").append(min).append("/").append(sec);
			   sb.append(" ").append(h).append(":").append(mm);
		   } else if(strFormat.equals(FORMAT8)){
			   sb.append(year).append("-").append(min).append("-").append(sec);
			   sb.append(" ").append(h).append(":").append(mm);
		   } else if(strFormat.equals(FORMAT9)){
			   sb.append(min).append("-").append(sec);
		   } else if(strFormat.equals(FORMAT10)){
			   sb.append(min).append("/").append(sec);
		   } else if(strFormat.equals(FORMAT11)){
			   sb.append(min).append("-").append(sec);
			   sb.append(" ").append(h).append(":").append(mm).append(":").append(ss);
		   } else if(strFormat.equals(FORMAT12)){
			   sb.append(min).append("-").append(sec);
			   sb.append(" ").append(h).append(":").append(mm);
		   } else if(strFormat.equals(FORMAT13)){
			   sb.append(min).append("/").append(sec);
			   sb.append(" ").append(h).append(":").append(mm).append(":").append(ss);
		   } else if(strFormat.equals(FORMAT14)){
			   sb.append(min).append("/").append(sec);
			   sb.append(" ").append(h).append(":").append(mm);
		   }
		   else {
			   // The fallback produces the FORMAT1 layout, for example 2011-02-23 18:30:50.
			   sb.append(year).append("-").append(min).append("-").append(sec);
			   sb.append(" ").append(h).append(":").append(mm).append(":").append(ss);
		   }
		   
		   return sb.toString();
	}
	
	/**
	 * 現在の時間を返す
	 * 
	 * @param strFormat 時間表示フォーマットに指定する
	 * @return 現在の時間
	 */
	public static String getCurrentTime(String strFormat){
		// The clock is read once per call, so every field comes from the same instant.
		return formatTime(strFormat, System.currentTimeMillis());
	}
	
	/**
	 * ミリ秒の文字列で指定された時間をフォーマットする
	 * 
	 * @param time システム取得時間
	 * @return フォーマットされた時間<br>
	 *            (yyyy-MM-dd HH:mm:ss)
	 */
	public static String getFormatTime(String time) {
		// For SimpleDateFormat, lowercase yyyy and dd mean calendar year and day of month, while
		// the uppercase letters in the FORMAT constants would mean week year and day of year, so
		// those constants must not be handed to this class. A new formatter is built on each call,
		// so no formatter instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// time must be decimal milliseconds since the epoch; "1298453450000" parses to a Date,
		// while null or non-numeric text throws NumberFormatException.
		return sdf.format(new Date(Long.parseLong(time)));
	}
	
	/**
	 * 指定時間を指定形式で返す
	 * 
	 * @param format フォーマット
	 * @param time 時間
	 * @return 設定後の時間
	 */
	public static String getTimeFormat(String format, long time){
		// Same as getCurrentTime but with an instant the caller supplies; the matching and
		// fallback rules of formatTime apply unchanged.
		return formatTime(format, time);
	}
}
