/*
 * Describes one sport session for a band, with identity strings, date, type, time span and
 * measured totals such as calorie, steps, distance, activity and count. Setters fill all fields;
 * getters expose only sport type, calorie and activity, and toString serialises every field as a
 * JSON-like object.
 */
package com.normevia.heart.model.http;

public class SportDetailRecord {
    String device;
    String btAddr;
    String bandName;
    int year;
    int month;
    int day;
    int sportType;
    int week;
    int startTime;
    int endTime;
    double calorie;
    int progress;
    int steps;
    double distance;
    int activity;
    int count;

    public int getSportType(){
        return sportType;
    }
    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Takes a boxed Double that is unboxed on assignment, so a null argument throws
     * NullPointerException; callers must pass a value.
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public double getCalorie(){
        return this.calorie;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setBtAddr(String btAddr) {
        this.btAddr = btAddr;
    }

    public int getActivity(){return this.activity;}

    public void setDay(int day) {
        this.day = day;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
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

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSteps(int steps){
        this.steps=steps;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public void setCount(int  count) {
        this.count= count;
    }

    @Override
    public String toString() {
        // Strings are quoted without escaping and numbers are written bare, so a calorie of 3.5
        // with 40 steps gives "Calorie":3.5 and "Steps":40, while a null device becomes "null".
        // Progress, activity and count follow distance at the end.
        return "{" +
                "\"Device" + "\":" + "\"" + device + "\"" +
                ",\"BT_addr" + "\":" + "\"" + btAddr + "\"" +
                ",\"Band_name" + "\":" + "\"" + bandName + "\"" +
                ",\"Year" + "\":" + year   +
                ",\"Month" + "\":" + month  +
                ",\"Day" + "\":" + day  +
                ",\"Sport_type" + "\":" + sportType +
                ",\"Week" + "\":" + week  +
                ",\"Start_time" + "\":" + startTime  +
                ",\"End_time" + "\":" + endTime +
                ",\"Calorie" + "\":" + calorie   +
                ",\"Progress" + "\":" + progress   +
                ",\"Steps" + "\":" + steps +
                ",\"Distance" + "\":" + distance  +
                ",\"Activity" + "\":" + activity  +
                ",\"Count" + "\":" + count  +
                '}';
    }
}
