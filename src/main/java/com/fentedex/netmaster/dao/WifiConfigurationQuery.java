/*
 * Collects conditions in call order and turns them into the selection string and matching argument
 * array that SQLiteDatabase.query expects.
 */
package com.fentedex.netmaster.dao;

import java.util.ArrayList;
import java.util.List;

/** Conditions of a Wi-Fi records query (DaoManager.queryWifiConfigurationBean), joined with AND. */
public class WifiConfigurationQuery {
    private final List<WifiConfigurationBeanDao.Condition> conditions = new ArrayList<WifiConfigurationBeanDao.Condition>();

    public WifiConfigurationQuery add(WifiConfigurationBeanDao.Condition condition) {
        conditions.add(condition);
        // Returns this so calls can be chained; build also returns this, so a query works with or
        // without it.
        return this;
    }

    public WifiConfigurationQuery build() {
        return this;
    }

    /** The WHERE clause, or null without conditions. */
    public String getSelection() {
        if (conditions.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (WifiConfigurationBeanDao.Condition c : conditions) {
            // Each condition is wrapped in parentheses so an OR inside one can't bind across the
            // AND; two conditions give "(ssid = ?) AND (bssid = ?)".
            sb.append(sb.length() == 0 ? "(" : " AND (").append(c.sql).append(')');
        }
        return sb.toString();
    }

    /** The parameters of getSelection(), in order; null without conditions. */
    public String[] getSelectionArgs() {
        if (conditions.isEmpty()) {
            return null;
        }
        String[] args = new String[conditions.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = conditions.get(i).arg;
        }
        return args;
    }
}
