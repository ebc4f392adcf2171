/*
 * Schema holder for the OBD2 code table: an integer primary key plus manufacture, code and
 * description text columns. createTable issues the CREATE statement, and upgradeTable makes no
 * change.
 */
package telvetor.mobicar2.library.database;

import android.database.sqlite.SQLiteDatabase;

public class ObdCodesTable {
    public static final String TABLE_NAME = "obd2_codes";
    private static final String COLUMN_ID = "_id";
    public static final String COLUMN_MANUFACTURES = "manufacture";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";

    public static void createTable(SQLiteDatabase db) {
        // Plain create table without IF NOT EXISTS, so SQLite raises an error if the table already
        // exists. VehicleDatabase calls it only from onCreate, on a fresh database.
        String table = "create table " + TABLE_NAME + "(" +
                COLUMN_ID + " integer primary key, " +
                COLUMN_MANUFACTURES + " text," +
                COLUMN_CODE + " text," +
                COLUMN_DESCRIPTION + " text" +
                ");";
        db.execSQL(table);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
