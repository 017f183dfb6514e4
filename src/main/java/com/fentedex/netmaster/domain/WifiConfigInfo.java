/*
 * Plain data holder for one saved Wi-Fi record. It holds the credentials, the last security check
 * and speed test with their times, the connection history and a location. It has no logic; every
 * field is read and written through a getter and setter pair.
 */
package com.fentedex.netmaster.domain;

/** One row of the Wi-Fi records table (one per SSID, stored without quotes). */
public class WifiConfigInfo {
    private String ssid;
    private String bssid;
    private String passWord;
    private int safeTestResult;
    private long safeTestTime;
    /**
     * Boxed Long so that null can mean no measurement, apart from a measured 0.
     */
    private Long historySpeed;
    private long historySpeedTime;
    private boolean isCommonWifi;
    /**
     * The boxed Integer fields can be null, unlike the primitive ones, so callers must check
     * before unboxing.
     */
    private Integer lastConnectState;
    private Integer lastEncryptionMode;
    private long lastConnectTime;
    /**
     * Starts at 0 for a new record, as do the long time fields.
     */
    private int connectTimes;
    private double longitude;
    private double latitude;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    /** 0 not checked, 1 weak encryption, 2 DNS, 3 ARP, 4 HTTPS finding, 5 safe. */
    public int getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(int safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

    public long getSafeTestTime() {
        return safeTestTime;
    }

    public void setSafeTestTime(long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    /** Null when no speed was measured. */
    public Long getHistorySpeed() {
        return historySpeed;
    }

    public void setHistorySpeed(Long historySpeed) {
        this.historySpeed = historySpeed;
    }

    public long getHistorySpeedTime() {
        return historySpeedTime;
    }

    public void setHistorySpeedTime(long historySpeedTime) {
        this.historySpeedTime = historySpeedTime;
    }

    /**
     * Named getIsCommonWifi rather than isCommonWifi; the field defaults to false.
     */
    public boolean getIsCommonWifi() {
        return isCommonWifi;
    }

    public void setIsCommonWifi(boolean isCommonWifi) {
        this.isCommonWifi = isCommonWifi;
    }

    public Integer getLastConnectState() {
        return lastConnectState;
    }

    public void setLastConnectState(Integer lastConnectState) {
        this.lastConnectState = lastConnectState;
    }

    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;
    }

    public void setLastEncryptionMode(Integer lastEncryptionMode) {
        this.lastEncryptionMode = lastEncryptionMode;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public int getConnectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(int connectTimes) {
        this.connectTimes = connectTimes;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
