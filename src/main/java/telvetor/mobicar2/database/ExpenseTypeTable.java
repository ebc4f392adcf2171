package telvetor.mobicar2.database;

import android.database.sqlite.SQLiteDatabase;

public class ExpenseTypeTable {
    public static void createTable(SQLiteDatabase db) {

        // is_system marks the types that getExpenseTypes(true) filters to.
        db.execSQL("create table expense_types(_id integer primary key," +
                " is_system integer," +
                "title text" +
                ");");

    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int currentVersion) {

    }
}
