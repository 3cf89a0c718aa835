package com.renvinor.db;

/**
 * A geometry column of a SpatiaLite table, as listed in its geometry_columns.
 */
public class DBLayer {
    public final String table;
    public final String geomColumn;

    public DBLayer(String table, String geomColumn) {
        this.table = table;
        this.geomColumn = geomColumn;
    }
}
