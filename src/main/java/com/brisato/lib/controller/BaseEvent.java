/*
 * Holds a controller event's time, player order and input device id, and mirrors each value into
 * the inherited data bundle. Each setter writes both the field and the bundle key that the Bundle
 * constructor reads back.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;

public class BaseEvent extends ControllerMessage {
    public static final int BRISATO_EVENT_DEVICE_ID = 0xFFFF;
    public static final int BRISATO_EVENT_META_DATA = 0x8000;
    protected long eventTime;
    protected int playerOrder;
    protected int deviceId;

    public BaseEvent() {
        // Uses milliseconds since boot, not counting deep sleep.
        this.eventTime = SystemClock.uptimeMillis();
    }

    public BaseEvent(Bundle bundle) {
        super(bundle);
        // With a null bundle every field keeps its default of zero, including eventTime, unlike
        // the no-arg constructor.
        if (bundle != null) {
            this.playerOrder = bundle.getInt("playerOrder");
            this.deviceId = bundle.getInt("deviceId");
            this.eventTime = bundle.getLong("eventTime");
        }
    }

    public BaseEvent(int playerOrder) {
        this();
        this.playerOrder = playerOrder;
    }

    /**
     * Scans the device ids in order and returns the first whose device name matches exactly, or -1
     * for a null name, no devices or no match.
     */
    public static int getDeviceId(String name) {
        int[] deviceIds;
        if (name != null) {
            deviceIds = InputDevice.getDeviceIds();
            if ((deviceIds==null)||(deviceIds.length<=0)){
                return -1;
            }
            for (int id:deviceIds){
                InputDevice inputDevice = InputDevice.getDevice(id);
                if ((inputDevice!=null)&&(TextUtils.equals(name, inputDevice.getName()))){
                    return id;
                }
            }
        }
        return -1;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public int getPlayerOrder() {
        return this.playerOrder;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        this.data.putInt("deviceId", deviceId);
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
        this.data.putLong("eventTime", eventTime);
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
        this.data.putInt("playerOrder", playerOrder);
    }
}
