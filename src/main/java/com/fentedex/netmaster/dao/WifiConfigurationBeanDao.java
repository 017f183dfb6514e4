/*
 * Names the records table's columns for queries and builds equality conditions on them for
 * DaoManager.
 */
package com.fentedex.netmaster.dao;

/** The Wi-Fi records table's name and the query conditions on its columns. */
public final class WifiConfigurationBeanDao {
    public static final String TABLENAME = "wifi_records";

    private WifiConfigurationBeanDao() {
    }

    public static final class Properties {
        public static final Property Ssid = new Property("ssid");

        private Properties() {
        }
    }

    public static final class Property {
        public final String column;

        Property(String column) {
            this.column = column;
        }

        public Condition eq(Object value) {
            // The value is bound to the ? placeholder as a string, not written into the SQL:
            // Properties.Ssid.eq("Home") gives sql "ssid = ?" and arg "Home".
            return new Condition(column + " = ?", String.valueOf(value));
        }
    }

    /** One SQL condition with its single parameter. */
    public static final class Condition {
        public final String sql;
        public final String arg;

        Condition(String sql, String arg) {
            this.sql = sql;
            this.arg = arg;
        }
    }
}
