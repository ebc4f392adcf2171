/*
 * SQLite helper for "mobicar.db", holding a vehicle table and two OBD2 reference tables,
 * manufacturers and codes. Vehicles are read and written as DeviceImageCache objects, and inserts,
 * updates and deletes of vehicle rows post a VehicleTable.ChangeType on the EventRelay.
 * populateDatabase fills the reference tables from JSON assets in one transaction. getManufacturer
 * and loadErrorItems then query them with SQL built as strings, with each value quoted by
 * sqlEscapeString. The flash methods store firmware transfer progress per row, keyed by the BLE
 * device address.
 */
package telvetor.mobicar2.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.Obd2Code;
import telvetor.mobicar2.library.models.Obd2ErrorItem;
import telvetor.mobicar2.library.models.Obd2Manufacture;
import telvetor.mobicar2.library.models.ble.Obd2Error;

public class VehicleDatabase extends SQLiteOpenHelper {
  private Context context;
  private EventRelay changeListener;

  public VehicleDatabase(Context context, int version, EventRelay changeListener) {
    super(context, "mobicar.db", null, version);
    this.context = context;
    this.changeListener = changeListener;
  }

  public List<DeviceImageCache> getVehicles() {
    // Collects every vehicle row in table order and returns an empty list when the table has no
    // rows.
    List<DeviceImageCache> devices = new ArrayList<>();
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM vehicle", null);
    if (cursor.moveToFirst()) {
      do {
        DeviceImageCache vehicle = readVehicle(cursor);
        if (vehicle != null) {
          devices.add(vehicle);
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return devices;
  }

  /**
   * Columns are looked up by name, so column order in the table does not matter. The device part
   * comes from readDevice.
   */
  private DeviceImageCache readVehicle(Cursor cursor) {
    int id = cursor.getInt(cursor.getColumnIndex(VehicleTable.COLUMN_ID));
    long bleSerial = cursor.getLong(cursor.getColumnIndex(VehicleTable.COLUMN_AVR_SERIAL));
    String name = cursor.getString(cursor.getColumnIndex(VehicleTable.COLUMN_VEHICLE_NAME));
    String number = cursor.getString(cursor.getColumnIndex(VehicleTable.COLUMN_VEHICLE_NUMBER));
    int odometer = cursor.getInt(cursor.getColumnIndex(VehicleTable.COLUMN_VEHICLE_ODOMETER));
    BleConnection device = readDevice(cursor);
    return new DeviceImageCache(id, bleSerial, name, number, odometer, device);
  }

  /**
   * Hook that returns null here, so vehicles read by this class carry no BleConnection unless a
   * subclass overrides it.
   */
  protected BleConnection readDevice(Cursor cursor) {
    return null;
  }

  public int saveVehicle(DeviceImageCache vehicle) {
    return upsertVehicle(new ContentValues(), vehicle);
  }

  /**
   * Tries an update by id first and falls back to an insert when no row matched. Example: a
   * vehicle with id 0 updates 0 rows, so it is inserted, and the new row id, say 5, is returned
   * and INSERTED is posted. A failed insert returns -1 and posts nothing. The auto-connect flag is
   * written only on the insert path, taken from device.isPaused(). When the device is null, the
   * device columns are left out, so an update keeps their stored values.
   */
  protected int upsertVehicle(ContentValues values, DeviceImageCache vehicle) {
    values.put(VehicleTable.COLUMN_AVR_SERIAL, vehicle.getKey());
    values.put(VehicleTable.COLUMN_VEHICLE_NAME, vehicle.getName());
    values.put(VehicleTable.COLUMN_VEHICLE_NUMBER, vehicle.getNumber());
    values.put(VehicleTable.COLUMN_VEHICLE_ODOMETER, vehicle.getOdometer());
    BleConnection device = vehicle.getDevice();
    if (device != null) {
      values.put(VehicleTable.COLUMN_MOBICAR_VERSION, device.getConnectionId());
      values.put(VehicleTable.COLUMN_AVR_ADDRESS, device.getAddress());
      values.put(VehicleTable.COLUMN_AVR_NAME, device.getDeviceName());
    }
    SQLiteDatabase db = getWritableDatabase();
    int id = vehicle.getId();
    if (db.update(VehicleTable.TABLE_NAME, values, VehicleTable.COLUMN_ID + "=" + id, null) == 0) {
      if (device != null) {
        values.put(VehicleTable.COLUMN_AVR_AUTO_CONNECT, device.isPaused());
      }
      id = (int) db.insert(VehicleTable.TABLE_NAME, null, values);
      if (id != -1) {
        changeListener.post(VehicleTable.ChangeType.INSERTED);
      }
    } else {
      changeListener.post(VehicleTable.ChangeType.UPDATED);
    }
    return id;
  }

  public int setVehicleAutoConnect(long avrSerial, boolean autoConnect) {
    // Returns the number of rows updated. Unlike saveVehicle, it posts no change event.
    ContentValues values = new ContentValues();
    values.put(VehicleTable.COLUMN_AVR_AUTO_CONNECT, autoConnect);
    return getWritableDatabase().update(VehicleTable.TABLE_NAME, values, VehicleTable.COLUMN_ID + "=" + avrSerial, null);
  }

  public int deleteVehicle(int id) {
    // DELETED is posted even when no row matched and 0 is returned.
    int deleted = getWritableDatabase().delete(VehicleTable.TABLE_NAME, VehicleTable.COLUMN_ID + "=" + id, null);
    changeListener.post(VehicleTable.ChangeType.DELETED);
    return deleted;
  }

  public Obd2Manufacture getManufacturer(String vin) {
    // The LIKE is reversed: the VIN is the subject and wmi || '%' is the pattern, so rows whose
    // wmi is a prefix of the VIN match. Sorting by wmi length, longest first, picks the most
    // specific prefix: for a VIN starting "WVW", the rows "WV" and "WVW" both match and "WVW"
    // wins. A null vin becomes the text "null". When nothing matches, null is returned.
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + ObdManufacturesTable.TABLE_NAME + " WHERE " + DatabaseUtils.sqlEscapeString(String.valueOf(vin)) + " LIKE " + ObdManufacturesTable.COLUMN_WMI + " || '%' ORDER BY length(" + ObdManufacturesTable.COLUMN_WMI + ") DESC LIMIT 1", null);
    Obd2Manufacture en = null;
    if (cursor.moveToFirst()) {
      en = new Obd2Manufacture(cursor.getString(cursor.getColumnIndex(ObdManufacturesTable.COLUMN_MANUFACTURES)), cursor.getString(cursor.getColumnIndex(ObdManufacturesTable.COLUMN_WMI)), cursor.getString(cursor.getColumnIndex(ObdManufacturesTable.COLUMN_NAME)));
    }
    cursor.close();
    return en;
  }

  public final List<Obd2ErrorItem> loadErrorItems(List<Obd2ErrorItem> dataItems, String manufacture1, List<Obd2Error> errorCodes1, String manufacture2, List<Obd2Error> errorCodes2) {
    // Appends to dataItems and returns that same list. When both code lists are empty, no query
    // runs and the list comes back unchanged. Otherwise, one clause is built for each non-empty
    // list, and the two are joined by OR. Codes ["P0300"] for manufacturer "A" with an empty
    // second list give WHERE (manufacture='A' AND code IN ('P0300')).
    if (errorCodes1.size() > 0 || errorCodes2.size() > 0) {
      String query = "SELECT * FROM " + ObdCodesTable.TABLE_NAME + " WHERE ";
      if (errorCodes1.size() > 0) {
        query = "SELECT * FROM " + ObdCodesTable.TABLE_NAME + " WHERE " + manufactureErrorClause(manufacture1, errorCodes1);
      }
      if (errorCodes1.size() > 0 && errorCodes2.size() > 0) {
        query += " OR ";
      }
      if (errorCodes2.size() > 0) {
        query += manufactureErrorClause(manufacture2, errorCodes2);
      }
      Cursor cursor = getReadableDatabase().rawQuery(query, null);
      while (cursor.moveToNext()) {
        Obd2ErrorItem en = new Obd2ErrorItem(3, cursor.getString(cursor.getColumnIndex(ObdCodesTable.COLUMN_CODE)), cursor.getString(cursor.getColumnIndex(ObdCodesTable.COLUMN_DESCRIPTION)), cursor.getString(cursor.getColumnIndex(ObdCodesTable.COLUMN_MANUFACTURES)));
        dataItems.add(en);
      }
      cursor.close();
    }
    return dataItems;
  }

  private String manufactureErrorClause(String manufacturer, List<Obd2Error> errorCodes) {
    return "(" + ObdCodesTable.COLUMN_MANUFACTURES + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(manufacturer)) + " AND " + ObdCodesTable.COLUMN_CODE + " IN (" + errorCodeList(errorCodes) + "))";
  }

  /**
   * Joins the quoted codes with commas: ["P0300", "P0171"] becomes 'P0300','P0171'. loadErrorItems
   * calls it only for non-empty lists.
   */
  private String errorCodeList(List<Obd2Error> errorCodes) {
    String out = "";
    int l = errorCodes.size();
    for (int i = 0; i < l; i++) {
      out += DatabaseUtils.sqlEscapeString(String.valueOf(errorCodes.get(i).getErrorCode()));
      if (i + 1 != l) {
        out += ",";
      }
    }
    return out;
  }

  //region Flash
  public int getFlashBuildInfo(String address) {
    // Each flash getter reads the first row whose BLE address matches and returns 0, or null for
    // the body, when no row does. Each setter returns the number of rows updated and creates no
    // row for an unknown address.
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + VehicleTable.TABLE_NAME + " WHERE " + VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
    int buildInfo = 0;
    if (cursor.moveToFirst()) {
      buildInfo = cursor.getInt(cursor.getColumnIndex(VehicleTable.COLUMN_FLASH_BUILD_INFO));
    }
    cursor.close();
    return buildInfo;
  }

  public int setFlashBuildInfo(String address, int buildInfo) {
    ContentValues values = new ContentValues();
    values.put(VehicleTable.COLUMN_FLASH_BUILD_INFO, buildInfo);
    return getWritableDatabase().update(VehicleTable.TABLE_NAME, values, VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
  }

  public int getFlashBytesSent(String address) {
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + VehicleTable.TABLE_NAME + " WHERE " + VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
    int buildInfo = 0;
    if (cursor.moveToFirst()) {
      buildInfo = cursor.getInt(cursor.getColumnIndex(VehicleTable.COLUMN_FLASH_BYTES));
    }
    cursor.close();
    return buildInfo;
  }

  public int setFlashBytesSent(String address, int bytes) {
    ContentValues values = new ContentValues();
    values.put(VehicleTable.COLUMN_FLASH_BYTES, bytes);
    return getWritableDatabase().update(VehicleTable.TABLE_NAME, values, VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
  }

  public byte[] getFlashBody(String address) {
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + VehicleTable.TABLE_NAME + " WHERE " + VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
    byte[] buildInfo = null;
    if (cursor.moveToFirst()) {
      buildInfo = cursor.getBlob(cursor.getColumnIndex(VehicleTable.COLUMN_FLASH_BODY));
    }
    cursor.close();
    return buildInfo;
  }

  public int setFlashBody(String address, byte[] bytes) {
    ContentValues values = new ContentValues();
    values.put(VehicleTable.COLUMN_FLASH_BODY, bytes);
    return getWritableDatabase().update(VehicleTable.TABLE_NAME, values, VehicleTable.COLUMN_AVR_ADDRESS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)), null);
  }
  //endregion

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs on the first open of a new database and creates all three tables.
    VehicleTable.createTable(db);
    ObdManufacturesTable.createTable(db);
    ObdCodesTable.createTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each table's upgrade method gets the old and new version numbers.
    VehicleTable.upgradeTable(db, oldVersion, newVersion);
    ObdManufacturesTable.upgradeTable(db, oldVersion, newVersion);
    ObdCodesTable.upgradeTable(db, oldVersion, newVersion);
  }

  private JsonReader openAssetReader(String fileName) throws IOException {
    // Closing the returned JsonReader closes the whole reader chain and the asset stream.
    // InputStreamReader is built without a charset, so the platform default charset decodes the
    // file.
    InputStream inputStream = context.getAssets().open(fileName);
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    return new JsonReader(bufferedReader);
  }

  public void populateDatabase() {
    // Both imports share one transaction. Each import catches its own IOException, so an I/O
    // failure in one still lets the other's rows commit. Any other exception skips
    // setTransactionSuccessful, and endTransaction then rolls everything back. A second call
    // inserts every row again.
    SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();
      importManufactures(db);
      importCodes(db);
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  public boolean isManufacturerTableEmpty() {
    // True when the manufacturer table has no rows.
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + ObdManufacturesTable.TABLE_NAME, null);
    boolean empty = !cursor.moveToFirst();
    cursor.close();
    return empty;
  }

  private void importManufactures(SQLiteDatabase db) {
    // Streams the JSON array one element at a time instead of loading the whole file. The one
    // ContentValues is reused because each row overwrites the same three keys.
    try {
      JsonReader jsonReader = openAssetReader("obd2/manufactures.json");
      Gson gson = new Gson();
      ContentValues contentValues = new ContentValues();
      jsonReader.beginArray();
      while (jsonReader.hasNext()) {
        Obd2Manufacture en = gson.fromJson(jsonReader, Obd2Manufacture.class);
        contentValues.put(ObdManufacturesTable.COLUMN_MANUFACTURES, en.getManufacture());
        contentValues.put(ObdManufacturesTable.COLUMN_WMI, en.getWmi());
        contentValues.put(ObdManufacturesTable.COLUMN_NAME, en.getName());
        db.insert(ObdManufacturesTable.TABLE_NAME, null, contentValues);
      }
      jsonReader.endArray();
      jsonReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void importCodes(SQLiteDatabase db) {
    // Follows the same streaming pattern as importManufactures, filling the manufacture, code and
    // description columns.
    try {
      JsonReader jsonReader = openAssetReader("obd2/codes.json");
      Gson gson = new Gson();
      ContentValues contentValues = new ContentValues();
      jsonReader.beginArray();
      while (jsonReader.hasNext()) {
        Obd2Code en = gson.fromJson(jsonReader, Obd2Code.class);
        contentValues.put(ObdCodesTable.COLUMN_MANUFACTURES, en.getManufacture());
        contentValues.put(ObdCodesTable.COLUMN_CODE, en.getCode());
        contentValues.put(ObdCodesTable.COLUMN_DESCRIPTION, en.getDescription());
        db.insert(ObdCodesTable.TABLE_NAME, null, contentValues);
      }
      jsonReader.endArray();
      jsonReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
