/*
 * Carries one day's heart rate summary for a band: identity strings, the date, and two integer
 * rates. Setters fill every field, getters read back only the two rates, and toString writes
 * everything as a JSON-like object.
 */
package com.normevia.heart.model.http;

public class HeartRateSummary {

        String device;
        String btAddr;
        String bandName;
        int year;
        int month;
        int day;
        int hrMid; // Heart Rate middle
        int hrAver; // Heart Rate Average

        public int getHrMid(){
                return hrMid;
        }

        public void setYear(int year) {
                this.year = year;
        }

        public void setDevice(String device) {
                this.device = device;
        }

        public int getHrAver(){
                return hrAver;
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

        public void setHrMid(int hrMid) {
                this.hrMid = hrMid;
        }

        public void setHrAver(int hrAver) {
                this.hrAver = hrAver;
        }

        @Override
        public String toString() {
                // Strings are quoted without escaping, so a null band name appears as "null"; the
                // date and both rates are bare numbers, so an hrMid of 72 gives "Hr_mid" : 72.
                return "{"+
                        "\"Device"+"\" :" + "\"" +device+"\"" +
                        ",\"BT_addr"+"\" :"+ "\""+btAddr+"\"" +
                        ",\"Band_name"+"\" :"+ "\""+bandName+"\"" +

                        ", \"Year"+"\" : "+year +
                        ", \"Month"+"\" : "+month +
                        ",\"Day"+"\" : "+ day +

                        ", \"Hr_mid"+"\" : "+hrMid +
                        ",\"Hr_aver"+"\" : "+hrAver +
                        "}";
        }

}
