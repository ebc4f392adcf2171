/*
 * Schema holder for the OBD2 manufacturer table. VehicleDatabase.getManufacturer matches its wmi
 * column as a prefix of a VIN. createTable issues the CREATE statement, and upgradeTable makes no
 * change.
 */
package telvetor.mobicar2.library.database;

import android.database.sqlite.SQLiteDatabase;

public class ObdManufacturesTable {
    public static final String TABLE_NAME = "obd2_manufactures";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MANUFACTURES = "manufacture";
    public static final String COLUMN_WMI = "wmi";
    public static final String COLUMN_NAME = "name";

    public static void createTable(SQLiteDatabase db) {
        // No column has a unique constraint, so importing the same data twice stores duplicate
        // rows.
        String table = "create table " + TABLE_NAME + "(" +
                COLUMN_ID + " integer primary key, " +
                COLUMN_MANUFACTURES + " text," +
                COLUMN_WMI + " text," +
                COLUMN_NAME + " text" +
                ");";
        db.execSQL(table);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
