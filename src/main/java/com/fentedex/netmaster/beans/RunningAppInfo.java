/*
 * Plain holder for one app's row on the speed screen, filled through setters and read by
 * AppSpeedAdapter. Each speed is stored twice. downSpeed and upSpeed are display strings shown as
 * they are, while downSpeedLong and upSpeedLong decide the sort order. Code that updates one pair
 * has to update the other, or the shown speeds and the list's order won't agree.
 */
package com.fentedex.netmaster.beans;

/**
 * A running app on the network speed screen: what it is, its traffic counters at the last
 * reading, its current rates and its TCP connections. Sorted fastest first (download plus upload).
 */
public class RunningAppInfo implements Comparable<RunningAppInfo> {
    private String name;
    private String vresion;
    private long date;
    private String pName;
    private int uid;
    private long size;
    private long lastDownData;
    private long lastUpData;
    private long lastRefreshTime;
    /**
     * When null, AppSpeedAdapter shows an empty text instead of a formatted speed.
     */
    private String downSpeed;
    private String upSpeed;
    private long downSpeedLong;
    private long upSpeedLong;
    /**
     * AppSpeedAdapter shows established plus listening connections as one count.
     */
    private int tcpEstablishedCount;
    private int tcpListenCount;
    /**
     * When true, AppSpeedAdapter shows the row's ignored mark.
     */
    private boolean ignoreApp;

    @Override
    public int compareTo(RunningAppInfo other) {
        // Sorted by combined rate, highest first: down 300 plus up 100 gives 400, which comes
        // before an app at 250 because this returns -1.
        long mine = downSpeedLong + upSpeedLong;
        long theirs = other.downSpeedLong + other.upSpeedLong;
        // Compares instead of subtracting, because a long difference could lose its sign when
        // narrowed to the int result.
        return mine > theirs ? -1 : (mine < theirs ? 1 : 0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVresion() {
        return vresion;
    }

    public void setVresion(String vresion) {
        this.vresion = vresion;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** Nothing on the screen tells system apps apart, so the flag is not kept. */
    public void setSystemApp(boolean systemApp) {
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastDownData() {
        return lastDownData;
    }

    public void setLastDownData(long lastDownData) {
        this.lastDownData = lastDownData;
    }

    public long getLastUpData() {
        return lastUpData;
    }

    public void setLastUpData(long lastUpData) {
        this.lastUpData = lastUpData;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public String getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(String downSpeed) {
        this.downSpeed = downSpeed;
    }

    public String getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(String upSpeed) {
        this.upSpeed = upSpeed;
    }

    public long getDownSpeedLong() {
        return downSpeedLong;
    }

    public void setDownSpeedLong(long downSpeedLong) {
        this.downSpeedLong = downSpeedLong;
    }

    public long getUpSpeedLong() {
        return upSpeedLong;
    }

    public void setUpSpeedLong(long upSpeedLong) {
        this.upSpeedLong = upSpeedLong;
    }

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int tcpEstablishedCount) {
        this.tcpEstablishedCount = tcpEstablishedCount;
    }

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int tcpListenCount) {
        this.tcpListenCount = tcpListenCount;
    }

    public boolean isIgnoreApp() {
        return ignoreApp;
    }

    public void setIgnoreApp(boolean ignoreApp) {
        this.ignoreApp = ignoreApp;
    }
}
