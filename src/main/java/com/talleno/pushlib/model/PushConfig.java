/*
 * Holds the settings for the push service as a Serializable bean, so it can travel as an intent
 * extra and be stored in ACache. Fields have fixed defaults except xid and phoneNumber, which stay
 * null until set. Every setter but setDeviceId returns this for chaining.
 */
package com.talleno.pushlib.model;

import java.io.Serializable;

public class PushConfig implements Serializable{

    /**
     * Null until set.
     */
    private String unitId = null;
    /**
     * 10000 ms is a 10-second connect timeout.
     */
    private long connectTimeoutMillis = 10000;
    /**
     * 60 * 5 gives a default of 300.
     */
    private int keepAliveTimeInterval = 60 * 5;
    private int keepAliveResponseTimeout = 10;
    /**
     * Default retry settings: 2000 ms between retries, with a count of 2.
     */
    private int delayRetryTimeMillis = 2000;
    private int delayRetryCount = 2;
    /**
     * OEPushService uses this value as the watchdog interval; 260000 ms is 260 seconds.
     */
    private long checkAliveInterval = 260000;//检测间隔时间
    /**
     * Action string, set through setMessageReceiverIntent.
     */
    private String messageReceiverIntent = "com.torsano.push.MessageReceiver";//消息接收的action
    private String xid;
    /**
     * OEPushService passes it to compateLinphone on start and on end; it is null if never set.
     */
    private String phoneNumber;
    /**
     * Starts as an empty string, not null.
     */
    private String deviceId = "";


    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The only setter that returns void, so it cannot be chained with the others.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public PushConfig setConnectTimeoutMillis(long connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    public String getUnitId() {
        return unitId;
    }

    public PushConfig setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    public int getDelayRetryTimeMillis() {
        return delayRetryTimeMillis;
    }

    public PushConfig setDelayRetryTimeMillis(int delayRetryTimeMillis) {
        this.delayRetryTimeMillis = delayRetryTimeMillis;
        return this;
    }

    public int getKeepAliveTimeInterval() {
        return keepAliveTimeInterval;
    }

    public PushConfig setKeepAliveTimeInterval(int keepAliveTimeInterval) {
        this.keepAliveTimeInterval = keepAliveTimeInterval;
        return this;
    }

    public int getKeepAliveResponseTimeout() {
        return keepAliveResponseTimeout;
    }

    public String getMessageReceiverIntent() {
        return messageReceiverIntent;
    }

    public PushConfig setMessageReceiverIntent(String messageReceiverIntent) {
        this.messageReceiverIntent = messageReceiverIntent;
        return this;
    }

    public PushConfig setKeepAliveResponseTimeout(int keepAliveResponseTimeout) {
        this.keepAliveResponseTimeout = keepAliveResponseTimeout;
        return this;
    }

    public long getCheckAliveInterval() {
        return checkAliveInterval;
    }

    public PushConfig setCheckAliveInterval(long checkAliveInterval) {
        this.checkAliveInterval = checkAliveInterval;
        return this;
    }

    public int getDelayRetryCount() {
        return delayRetryCount;
    }

    public PushConfig setDelayRetryCount(int delayRetryCount) {
        this.delayRetryCount = delayRetryCount;
        return this;
    }

    public String getXid() {
        return xid;
    }

    public PushConfig setXid(String xid) {
        this.xid = xid;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public PushConfig setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }
}
