/*
 * Collects one day's heart record for a band, identified by device, Bluetooth address and band
 * name, with date, week, start and end time, total energy and five numbered groups R1 to R5 of
 * time, energy and heart-rate figures. Callers fill it only through setters, since no getters
 * exist, and toString then renders every field as a single JSON-like object. Fields left unset
 * keep Java defaults, so they are written as 0, 0.0 or the text null.
 */
package com.normevia.heart.model.http;

public class DailyHeartRecord {

    /**
     * Package-private fields with no getters; toString is the only way their values leave the
     * object.
     */
    String device;
    String btAddr;
    String bandName;
    int year;
    int month;
    int day;
    int week;
    int startTime;
    int endTime;
    double energy;
    /**
     * R1 to R5 each come as a time, an energy and a heart-rate field, and each is written under
     * its own numbered key.
     */
    int r1Time;
    int r2Time;
    int r3Time;
    int r4Time;
    int r5Time;
    double r1Energy;
    double r2Energy;
    double r3Energy;
    double r4Energy;
    double r5Energy;
    int r1Hr;
    int r2Hr;
    int r3Hr;
    int r4Hr;
    int r5Hr;

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setR1Energy(double r1Energy) {
        this.r1Energy = r1Energy;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setBtAddr(String btAddr) {
        this.btAddr = btAddr;
    }

    public void setR2Energy(double r2Energy) {
        this.r2Energy = r2Energy;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public void setR3Energy(double r3Energy) {
        this.r3Energy = r3Energy;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setR4Energy(double r4Energy) {
        this.r4Energy = r4Energy;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setR5Energy(double r5Energy) {
        this.r5Energy = r5Energy;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setR1Time(int r1Time) {
        this.r1Time = r1Time;
    }

    public void setR2Time(int r2Time) {
        this.r2Time = r2Time;
    }

    public void setR3Time(int r3Time) {
        this.r3Time = r3Time;
    }

    public void setR4Time(int r4Time) {
        this.r4Time = r4Time;
    }

    public void setR5Time(int r5Time) {
        this.r5Time = r5Time;
    }
    public void setR1Hr(int r1Hr) {
        this.r1Hr = r1Hr;
    }

    public void setR2Hr(int r2Hr) {
        this.r2Hr = r2Hr;
    }

    public void setR3Hr(int r3Hr) {
        this.r3Hr = r3Hr;
    }

    public void setR4Hr(int r4Hr) {
        this.r4Hr = r4Hr;
    }

    public void setR5Hr(int r5Hr) {
        this.r5Hr = r5Hr;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation, so string fields are wrapped in quotes without
        // escaping and a null one becomes "null" in quotes, while ints and doubles are written
        // bare; an energy of 12.5 gives "Energy" : 12.5 and an unset one gives 0.0. Key order
        // follows this expression, not the field order.
        return "{"+
                "\"Device"+"\" :" + "\"" +device+"\"" +
                ",\"BT_addr"+"\" :"+ "\""+btAddr+"\"" +
                ",\"Band_name"+"\" :"+ "\""+bandName+"\"" +

                ", \"Year"+"\" : "+year +
                ", \"Month"+"\" : "+month +
                ",\"Day"+"\" : "+ day +
                ", \"Week"+"\" : "+week +
                ",\"Start_time"+"\" : "+startTime +
                ",\"End_time"+"\" : "+endTime +
                ", \"Energy"+"\" : "+energy +

                ",\"R1Time"+"\" : "+r1Time +
                ",\"R2Time"+"\" : "+r2Time +
                ",\"R3Time"+"\" : "+r3Time +
                ",\"R4Time"+"\" : "+r4Time +
                ",\"R5Time"+"\" : "+r5Time +

                ",\"R1Energy"+"\" : "+r1Energy +
                ",\"R2Energy"+"\" : "+r2Energy +
                ",\"R3Energy"+"\" : "+r3Energy +
                ",\"R4Energy"+"\" : "+r4Energy +
                ",\"R5Energy"+"\" : "+r5Energy +

                ",\"R1Hr"+"\" : "+r1Hr +
                ",\"R2Hr"+"\" : "+r2Hr +
                ",\"R3Hr"+"\" : "+r3Hr +
                ",\"R4Hr"+"\" : "+r4Hr +
                ",\"R5Hr"+"\" : "+r5Hr +
                "}";
    }
}
