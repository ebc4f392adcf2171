/*
 * Creates the expense_types table and writes system rows into it under fixed ids.
 * VehicleDatabase.onOpen calls putSystemType for each built-in type, and getExpenseTypes reads the
 * rows back, optionally limited to those flagged as system.
 */
package telvetor.mobicar2.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class ExpenseTypeTable {
    public static void createTable(SQLiteDatabase db) {

        // is_system is 1 for rows written by putSystemType; getExpenseTypes(true) filters on that
        // value.
        db.execSQL("create table expense_types(_id integer primary key," +
                " is_system integer," +
                "title text" +
                ");");

    }

    /**
     * Called from VehicleDatabase.onUpgrade and makes no changes.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int currentVersion) {

    }

    /**
     * Writes (or rewrites) a system type under its fixed id.
     */
    public static void putSystemType(SQLiteDatabase db, long id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("is_system", 1);
        values.put("title", title);
        // CONFLICT_REPLACE removes any row already holding this _id and inserts the new one, so
        // calling this on every open updates the title without creating duplicates.
        db.insertWithOnConflict("expense_types", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
