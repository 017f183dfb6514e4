package com.fentedex.netmaster.beans;

/**
 * One row of the Wi-Fi list: a label row (isLabel, labelText) or a scanned network with what the tab
 * reads of its stored record. Sorting puts the current network (setTitle(true)) first, then the
 * strongest signal.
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
    private Integer lastConnectState;
    private Integer lastEncryptionMode;
    private long safeTestTime;
    private boolean isLabel;
    private String labelText;
    private int level;
    private boolean title;

    @Override
    public int compareTo(WifiTodoItem other) {
        if (title != other.title) {
            return title ? -1 : 1;
        }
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

    public void setTitle(boolean title) {
        this.title = title;
    }

    // The Wi-Fi tab hands these over from the scan and the stored record too; nothing reads them
    // back, so they are not kept.
    public void setSavePassword(boolean savePassword) {
    }

    public void setFrequency(String frequency) {
    }

    public void setHistorySpeed(Long historySpeed) {
    }

    public void setHistorySpeedTime(long historySpeedTime) {
    }

    public void setSafeTestResult(int safeTestResult) {
    }

    public void setLongitude(double longitude) {
    }

    public void setLatitude(double latitude) {
    }

    public void setLastConnectTime(long lastConnectTime) {
    }

    public void setConnectTimes(int connectTimes) {
    }
}
