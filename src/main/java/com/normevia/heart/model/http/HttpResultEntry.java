/*
 * Holds a server reply's code, version, path and serial; code, version and path can be read back,
 * while serial is only set and shown in toString.
 */
package com.normevia.heart.model.http;

public class HttpResultEntry {
    int code;
    String version;
    String path;
    String serial;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode(){
        return this.code;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath(){
        return this.path;
    }
    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        // Produces a readable debug form, not JSON; strings are wrapped in single quotes and a
        // null one prints as null, e.g. version='null'.
        return "HttpResultEntryModel{" +
                "code=" + code +
                ", version='" + version + '\'' +
                ", path='" + path + '\'' +
                ", serial='" + serial + '\'' +
                '}';
    }
}
