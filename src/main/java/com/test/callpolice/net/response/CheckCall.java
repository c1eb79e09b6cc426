package com.test.callpolice.net.response;

/**
 * Reply of checkCall: isNewAlarm 1 when the user has no open alarm, else alarmId is the open one.
 */
public class CheckCall {
    private int isNewAlarm;
    private long alarmId;

    public int getIsNewAlarm() {
        return isNewAlarm;
    }

    public long getAlarmId() {
        return alarmId;
    }
}
