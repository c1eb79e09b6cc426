package com.test.callpolice.net.request;

/**
 * Opens an alarm: its type, the address the user typed and the located position.
 */
public class PCallAdd {
    private int alarmType;
    private String address;
    private String alarmLocation;

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlarmLocation(String alarmLocation) {
        this.alarmLocation = alarmLocation;
    }
}
