/*
 * Records one sleep segment for a band: identity strings, date and week, start and end time, a
 * sleep type and an activity value. It is filled only by setters and read only through toString,
 * which emits a JSON-like object.
 */
package com.normevia.heart.model.http;

public class SleepRecord {
    String device;
    String btAddr;
    String bandName;
    int year;
    int month;
    int day;
    int sleepType;
    int week;
    int startTime;
    int endTime;
    int activity;

    public void setYear(int year) {
        this.year = year;
    }

    public void setBtAddr(String btAddr) {
        this.btAddr = btAddr;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // Every value here, numbers included, is wrapped in quotes, so month 3 is written
        // "Month":"3"; strings are not escaped and a null device becomes "null". Sleep_type and
        // Activity are the last two keys.
        return "{" +
                "\"Device" + "\":\"" + device + "\"" +
                ",\"BT_addr" + "\":\"" + btAddr + "\"" +
                ",\"Band_name" + "\":\"" + bandName + "\"" +
                ",\"Year" + "\":\"" +  year + "\"" +
                ",\"Month" + "\":\"" +  month + "\"" +
                ",\"Day" + "\":\"" +  day + "\"" +
                ",\"Week" + "\":\"" +  week + "\"" +
                ",\"Start_time" + "\":\"" +  startTime + "\"" +
                ",\"End_time" + "\":\"" +  endTime + "\"" +
                ",\"Sleep_type" + "\":\"" + this.sleepType + "\""+
                ",\"Activity" + "\":\"" + this.activity + "\""+
				"}";
    }
}
