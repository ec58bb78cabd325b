/*
 * Holds the cell identifiers as strings, plus an integer rssi. buildDeviceInfo copies the four
 * strings into the device-info JSON as mcc, mnc, cid and lac.
 */
package com.garretro.statistics.event;

/**
 * A cell tower as read from the telephony service.
 */
public class CellInfo {
    private String mcc;
    private String mnc;
    private String cid;
    private String lac;
    private int rssi;

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getLac() {
        return lac;
    }

    public void setLac(String lac) {
        this.lac = lac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
