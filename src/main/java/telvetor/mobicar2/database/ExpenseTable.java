/*
 * Holds the schema of the expenses table and the three change kinds that VehicleDatabase posts to
 * its event relay after expense inserts, deletes and updates.
 */
package telvetor.mobicar2.database;

import android.database.sqlite.SQLiteDatabase;

public class ExpenseTable {

    /**
     * Listeners receive these as plain enum values and must requery to learn which rows changed.
     */
    public enum ExpenseAction {INSERTED, DELETED, UPDATED}

    public static void createTable(SQLiteDatabase db) {

        // expense_type_id is matched to expense_types._id only through the inner joins in
        // VehicleDatabase, with no constraint, so rows whose type is missing do not appear in
        // those queries.
        db.execSQL("create table expenses(_id integer primary key," +
                " vehicle_id integer not null," +
                "expense_type_id integer not null," +
                "odometer integer," +
                "time datetime," +
                "quantity float," +
                "price float," +
                "latitude float," +
                "longitude float," +
                "address text," +
                "comment text" +
                ");");
    }

    /**
     * Called from VehicleDatabase.onUpgrade with the same versions as every other table and makes
     * no changes.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int currentVersion) {

    }
}
