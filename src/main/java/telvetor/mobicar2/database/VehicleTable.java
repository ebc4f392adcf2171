/*
 * Extends the library vehicle table with the column names for tag settings, RSSI thresholds and
 * hot commands, creates the full vehicle table, and migrates older versions. VehicleDatabase uses
 * the constants both as ContentValues keys and for cursor lookups, so each name is tied to an SQL
 * column in existing databases. createTable2 runs from VehicleDatabase.onCreate, and upgradeTable2
 * runs from onUpgrade after delegating to the library's upgradeTable.
 */
package telvetor.mobicar2.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VehicleTable extends telvetor.mobicar2.library.database.VehicleTable {
    /**
     * These are package-private, so only classes in this package such as VehicleDatabase read
     * them. Renaming one changes the column name the code expects in databases already on devices.
     */
    static final String COLUMN_NAME_DISARM_ON_TAG = "disarm_on_tag";
    static final String COLUMN_NAME_IMMO = "immo";
    static final String COLUMN_NAME_ARM_RSSI = "arm_rssi_threshold";
    static final String COLUMN_NAME_DISARM_RSSI = "disarm_rssi_threshold";
    static final String COLUMN_NAME_ARM_ON_TAG = "arm_on_tag";
    static final String COLUMN_NAME_DEFAULT_HOT_COMMAND = "default_hot_command_id";
    static final String COLUMN_NAME_USER_COMMAND_1_TITLE = "hot_command_1_title";
    static final String COLUMN_NAME_USER_COMMAND_2_TITLE = "hot_command_2_title";
    static final String COLUMN_NAME_USER_COMMAND_3_TITLE = "hot_command_3_title";

    // Database creation sql statement
    public static void createTable2(SQLiteDatabase database) {

        // AUTOINCREMENT keeps ids of deleted vehicles from being reused. The default of 6 for the
        // default hot command matches the fallback in getHotCommands, and boolean settings are
        // stored as integer columns.
        database.execSQL("create table vehicle(_id integer primary key autoincrement, "
                + "mobicar_version integer,"
                + "ble_device_serial integer,"
                + "ble_device_address text,"
                + "ble_device_name text,"
                + "ble_device_auto_connect integer,"
                + "vehicle_name text,"
                + "vehicle_name_registration_number text,"
                + "odometer_value integer,"
                + "flash_build_info integer,"
                + "flash_bytes_sent integer default 0,"
                + "flash_body blob,"
                + COLUMN_NAME_DEFAULT_HOT_COMMAND + " integer default 6,"
                + COLUMN_NAME_USER_COMMAND_1_TITLE + " text,"
                + COLUMN_NAME_USER_COMMAND_2_TITLE + " text,"
                + COLUMN_NAME_USER_COMMAND_3_TITLE + " text,"
                + COLUMN_NAME_DISARM_RSSI + " integer,"
                + COLUMN_NAME_ARM_RSSI + " integer,"
                + COLUMN_NAME_ARM_ON_TAG + " integer,"
                + COLUMN_NAME_DISARM_ON_TAG + " integer,"
                + COLUMN_NAME_IMMO + " integer"
                + ");");

    }

    /**
     * The library's upgradeTable runs first, then the steps below are chosen by oldVersion.
     */
    public static void upgradeTable2(SQLiteDatabase database, int oldVersion, int currentVersion) {
        upgradeTable(database, oldVersion, currentVersion);
        Log.i(VehicleTable.class.getSimpleName(), "Upgrading database from version "
                + oldVersion + " to " + currentVersion);
        // From version 1, both steps run; from version 2, only the column additions; from any
        // other version, nothing here changes.
        switch (oldVersion) {
            case 1:
                // Rows with a null or empty address get version 0, so readDevice builds an
                // AlarmController for them.
                database.execSQL("UPDATE vehicle SET mobicar_version" +
                        "=0 WHERE ble_device_address is null OR ble_device_address=''");
                // falls through: the version 2 steps apply as well
            case 2:
                // These are the three flash columns that createTable2 defines, so an upgraded
                // table gains the same flash columns as a newly created one.
                database.execSQL("ALTER TABLE vehicle ADD COLUMN " +
                        "flash_build_info integer");
                database.execSQL("ALTER TABLE vehicle ADD COLUMN " +
                        "flash_bytes_sent integer default 0");
                database.execSQL("ALTER TABLE vehicle ADD COLUMN " +
                        "flash_body blob");
                break;
            default:
                break;
        }
    }
}
