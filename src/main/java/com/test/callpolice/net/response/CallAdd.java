package com.test.callpolice.net.response;

/**
 * Reply of addCall: the new alarm's id.
 */
public class CallAdd {
    private long alarmId;

    public long getAlarmId() {
        return alarmId;
    }
}
