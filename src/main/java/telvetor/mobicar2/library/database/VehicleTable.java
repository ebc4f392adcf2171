/*
 * Schema constants for the vehicle table. Each row holds the vehicle's name, registration number
 * and odometer, the linked BLE device's serial, address, name and auto-connect flag, and firmware
 * flash progress. ChangeType lists the events VehicleDatabase posts when vehicle rows change.
 */
package telvetor.mobicar2.library.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VehicleTable {
  public static final String TABLE_NAME = "vehicle";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_VEHICLE_NAME = "vehicle_name";
  public static final String COLUMN_VEHICLE_NUMBER = "vehicle_name_registration_number";
  public static final String COLUMN_VEHICLE_ODOMETER = "odometer_value";

  public static final String COLUMN_AVR_SERIAL = "ble_device_serial";
  public static final String COLUMN_AVR_ADDRESS = "ble_device_address";
  public static final String COLUMN_AVR_NAME = "ble_device_name";
  public static final String COLUMN_AVR_AUTO_CONNECT = "ble_device_auto_connect";
  public static final String COLUMN_MOBICAR_VERSION = "mobicar_version";

  public static final String COLUMN_FLASH_BUILD_INFO = "flash_build_info";
  public static final String COLUMN_FLASH_BYTES = "flash_bytes_sent";
  public static final String COLUMN_FLASH_BODY = "flash_body";

  public static void createTable(SQLiteDatabase db) {
    // AUTOINCREMENT gives positive ids that are never reused after deletes, so an id of 0 matches
    // no row written by upsertVehicle. flash_bytes_sent defaults to 0, so a new row reports no
    // bytes sent until setFlashBytesSent writes one.
    String table = "create table " + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_MOBICAR_VERSION + " integer," +

            COLUMN_AVR_SERIAL + " integer," +
            COLUMN_AVR_ADDRESS + " text," +
            COLUMN_AVR_NAME + " text," +
            COLUMN_AVR_AUTO_CONNECT + " integer," +

            COLUMN_VEHICLE_NAME + " text," +
            COLUMN_VEHICLE_NUMBER + " text," +
            COLUMN_VEHICLE_ODOMETER + " integer," +

            COLUMN_FLASH_BUILD_INFO + " integer," +
            COLUMN_FLASH_BYTES + " integer default 0," +
            COLUMN_FLASH_BODY + " blob" +

            ");";
    db.execSQL(table);
  }

  public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only logs the version change; the table's schema stays as it was.
    String TAG = VehicleTable.class.getSimpleName();
    Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
  }

  public enum ChangeType {
    INSERTED, DELETED, UPDATED
  }
}
