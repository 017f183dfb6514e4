/*
 * Bundles four traffic totals for one message: today's flow, this week's flow, usedFlow and
 * totalMonthFlow. The values are stored as given, with no unit or range check.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventTodayWeekMonthFolw {
    public final long todayFlow;
    public final long weekFlow;
    public final long usedFlow;
    public final long totalMonthFlow;

    public EventTodayWeekMonthFolw(long todayFlow, long weekFlow, long usedFlow, long totalMonthFlow) {
        this.todayFlow = todayFlow;
        this.weekFlow = weekFlow;
        this.usedFlow = usedFlow;
        this.totalMonthFlow = totalMonthFlow;
    }
}
