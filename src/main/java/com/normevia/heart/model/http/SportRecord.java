/*
 * Summarises one sport type for a band on a given day, with identity strings, date, week and
 * totals for steps, distance, calorie, progress and count. Only setters exist, and toString turns
 * the fields into a JSON-like object.
 */
package com.normevia.heart.model.http;

public class SportRecord {

    String device;
    String btAddr;
    String bandName;
    int year;
    int month;
    int day;
    int sportType;
    int week;
    double calorie;
    int steps;
    double distance;
    int progress;
    int count;

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setBtAddr(String btAddr) {
        this.btAddr = btAddr;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCount(int count) {
        this.count = count;
    }


    @Override
    public String toString() {
        // Every value is wrapped in quotes, numbers included, so 1200 steps is written
        // "steps":"1200" with that key in lower case; doubles use Java's default text, so a
        // distance of 2.0 prints as "2.0". Strings are not escaped and a null one becomes "null".
        return "{" +
                "\"Device" + "\":\"" + device + "\"" +
                ",\"BT_addr" + "\":\"" + btAddr + "\"" +
                ",\"Band_name" + "\":\"" + bandName + "\"" +
                ",\"Year" + "\":\"" +  year + "\"" +
                ",\"Month" + "\":\"" + month  + "\"" +
                ",\"Day" + "\":\"" + day + "\"" +
                ",\"Week" + "\":\"" + week + "\"" +
                ",\"Sport_type" + "\":\"" + sportType + "\"" +
                ",\"steps" + "\":\"" + steps + "\"" +
                ",\"Distance" + "\":\"" + distance + "\"" +
                ",\"Calorie" + "\":\"" + calorie + "\"" +
                ",\"Count" + "\":\"" + count + "\"" +
                '}';
    }
}
