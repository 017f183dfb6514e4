/*
 * Holds one row of the Wi-Fi list as settable fields: the scan result (ssid, bssid, level,
 * frequency), the fields of its stored record (password, safe test, history speed, location,
 * connect counts) and row flags. WifiListAdapter reads isLabel to choose the layout. For network
 * rows it also reads the SSID, level, encryptionMode and status.
 */
package com.fentedex.netmaster.beans;

/**
 * One row of the Wi-Fi list: a label row (isLabel, labelText) or a scanned network with its stored
 * record. Sorting puts the current network (setTitle(true)) first, then the strongest signal.
 */
public class WifiTodoItem implements Comparable<WifiTodoItem> {
    private String ssid;
    private String bssid;
    private String passWord;
    /** -1 no connection info, 1 not saved, 2 saved, 3 saved (operations), 4 connected, 5 connecting. */
    private int status;
    /** 1 saved, 2 open, 3 password needed. */
    private int type;
    /** 1 none, 2 WEP, 3 WPA. */
    private int encryptionMode;
    /**
     * Boxed so that null can mean the stored record has no value, which is different from 0; the
     * matching database columns are nullable.
     */
    private Integer lastConnectState;
    private Integer lastEncryptionMode;
    private long safeTestTime;
    private int safeTestResult;
    /**
     * Null when no speed has been recorded; history_speed is nullable in the database as well.
     */
    private Long historySpeed;
    private long historySpeedTime;
    private double longitude;
    private double latitude;
    private long lastConnectTime;
    private int connectTimes;
    private boolean savePassword;
    /**
     * For label rows WifiListAdapter reads only labelText; the other fields go unused.
     */
    private boolean isLabel;
    private String labelText;
    /**
     * Signal strength as RSSI, which WifiListAdapter passes to WifiManager.calculateSignalLevel;
     * in sorting a larger value such as -50 comes before -70.
     */
    private int level;
    private String frequency;
    /**
     * Marks the network that sorts ahead of all others whatever its signal.
     */
    private boolean title;

    @Override
    public int compareTo(WifiTodoItem other) {
        if (title != other.title) {
            return title ? -1 : 1;
        }
        // Descending by level: this at -50 and other at -70 gives -1, so this comes first; equal
        // levels return 0 and keep their relative order under a stable sort.
        return other.level < level ? -1 : (other.level == level ? 0 : 1);
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(int encryptionMode) {
        this.encryptionMode = encryptionMode;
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

    public long getSafeTestTime() {
        return safeTestTime;
    }

    public void setSafeTestTime(long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    public int getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(int safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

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

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public boolean isLabel() {
        return isLabel;
    }

    public void setIsLabel(boolean isLabel) {
        this.isLabel = isLabel;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }
}
