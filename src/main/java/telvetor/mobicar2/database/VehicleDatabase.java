/*
 * Extends the library vehicle database with the app's schema, maps stored vehicle rows to BLE
 * connection objects, and keeps an expense journal joined to a table of expense types. Expense
 * inserts, updates and deletes go through getWritableDatabase and post an
 * ExpenseTable.ExpenseAction on the shared relay only when a row was affected, so listeners can
 * requery through queryExpenses, getExpense or getExpensesByMonth. onCreate and onUpgrade hand
 * each table to its helper, and onOpen rewrites the fixed system expense types that the inner
 * joins rely on. Hot-command titles, the default hot command and tag settings live as columns of
 * the vehicle row keyed by _id.
 */
package telvetor.mobicar2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import telvetor.mobicar2.R;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.ble2.AlarmController;
import telvetor.mobicar2.ble2.BaseBleConnection;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.ble2.ServerBleConnection;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.database.ObdCodesTable;
import telvetor.mobicar2.library.database.ObdManufacturesTable;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.models.ExpenseFilter;
import telvetor.mobicar2.models.HotCommands;
import telvetor.mobicar2.models.IdName;
import telvetor.mobicar2.models.TripSummary;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;

public class VehicleDatabase extends telvetor.mobicar2.library.database.VehicleDatabase {

    /**
     * Receives the ExpenseAction posts; the same relay is also handed to the superclass.
     */
    private final EventRelay notifier;
    /**
     * Used to build device connections in readDevice and to load localized strings for expense
     * types and hot-command hints.
     */
    private final Context context;
    private final GattServerManager gattServerManager;

    public VehicleDatabase(Context context, int vehicleId, GattServerManager gattServerManager, EventRelay notifier) {
        super(context, vehicleId, notifier);
        this.context = context;
        this.gattServerManager = gattServerManager;
        this.notifier = notifier;
    }

    @Override
    public int saveVehicle(DeviceImageCache deviceImageCache) {
        // Only the tag flags and RSSI thresholds are put here; upsertVehicle receives these values
        // together with the cache and its return value is passed through unchanged.
        final ContentValues values = new ContentValues();

        // The cast requires the cached device to be a BaseBleConnection; any other BleConnection
        // throws ClassCastException.
        BaseBleConnection dev = (BaseBleConnection) deviceImageCache.getDevice();
        PhoneLocalProperties properties = dev.getLocalProperties();
        // Booleans are stored by SQLite as 1 or 0, which is why readDevice compares these columns
        // with != 0.
        values.put(VehicleTable.COLUMN_NAME_ARM_ON_TAG, properties.isUseAsArmTag());
        values.put(VehicleTable.COLUMN_NAME_DISARM_ON_TAG, properties.isUseAsDisarmTag());
        values.put(VehicleTable.COLUMN_NAME_IMMO, properties.isUseAsImmoTag());

        values.put(VehicleTable.COLUMN_NAME_ARM_RSSI, properties.getArmRSSIThreshold());
        values.put(VehicleTable.COLUMN_NAME_DISARM_RSSI, properties.getDisarmRSSIThreshold());

        return super.upsertVehicle(values, deviceImageCache);
    }

    @Override
    protected BleConnection readDevice(Cursor c) {
        String bleDeviceAddress = c.getString(c.getColumnIndex("ble_device_address"));
        // mobicar_version picks the connection class: 0 gives an AlarmController, 2 a
        // ServerBleConnection, and any other value, for example 1 or 3, a BleDeviceConnection
        // built with that value.
        int type = c.getInt(c.getColumnIndex("mobicar_version"));
        BaseBleConnection device = null;
        if (type == 0)
            device = new AlarmController(context);
        else if (type == 2) {
            device = new ServerBleConnection(context, bleDeviceAddress);
        } else {
            device = new BleDeviceConnection(context, type, bleDeviceAddress);
        }
        // The constructor takes the disarm threshold before the arm threshold, so the argument
        // order here must stay in step with PhoneLocalProperties.
        device.setProperties(new PhoneLocalProperties(c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_ARM_ON_TAG)) != 0,
                c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_DISARM_ON_TAG)) != 0,
                c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_IMMO)) != 0,
                c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_DISARM_RSSI)),
                c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_ARM_RSSI))));

        // A vehicle whose ble_device_auto_connect column is non-zero is returned already paused.
        if (c.getInt(c.getColumnIndex("ble_device_auto_connect")) != 0) {
            device.pause();
        }
        return device;
    }

    @Override
    public int deleteVehicle(int vid) {
        int result = super.deleteVehicle(vid);
        // Expenses are deleted only when the superclass removed a vehicle; DELETED is posted even
        // if that vehicle had no expenses.
        if (result != 0) {

            getWritableDatabase().delete("expenses",
                    "vehicle_id=" + vid, null);
            notifier.post(ExpenseTable.ExpenseAction.DELETED);
        }
        return result;
    }

    /**
     * Changes the value readDevice uses to choose the connection class and returns the number of
     * rows updated, 0 when no vehicle has that id.
     */
    public int setDeviceVersion(long vid, int version) {
        ContentValues cv = new ContentValues();
        cv.put("mobicar_version", version);
        return getWritableDatabase().update("vehicle",
                cv, "_id=" + vid, null);
    }

    /**
     * The caller owns the returned cursor and must close it. When rowId is positive, only that
     * expense is selected and month, typeId and dateFilter are ignored.
     */
    public Cursor queryExpenses(int vehicleId, long rowId, long typeId, Date month, ExpenseFilter dateFilter) {
        // WHERE clauses added below refer to the aliases valYearMonth and type_id, which SQLite
        // resolves from this select list.
        String sql = "SELECT a._id AS expense_id," +
                " a.time," +
                " a.odometer," +
                " a.quantity," +
                " a.price," +
                " a.latitude," +
                " a.longitude," +
                " a.address," +
                " a.comment," +
                " a._id," +
                " strftime('%Y-%m', time) AS valYearMonth," +
                " b._id AS type_id," +
                " b.title" +
                " FROM expenses AS a" +
                " INNER JOIN expense_types AS b " +
                " ON a.expense_type_id = b._id" +
                " WHERE a.vehicle_id = " + vehicleId;

        if (rowId > 0) {
            sql += " AND a._id = " + rowId;
        } else {
            if (month != null) {
                java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM", Locale.getDefault());
                // The month is formatted as yyyy-MM so it compares as text with strftime('%Y-%m',
                // time).
                sql += " AND valYearMonth = '" + simpleDateFormat.format(month) + "'";
            }
            // Zero or a negative typeId, such as the -1 passed by getExpense, leaves the type
            // unfiltered.
            if (typeId > 0) {
                sql += " AND type_id = " + typeId;
            }
            // The range applies only when both ends are positive; date() drops the time of day, so
            // BETWEEN includes every expense on the start and end days.
            if (dateFilter != null && dateFilter.getStartTime() > 0 && dateFilter.getEndTime() > 0) {
                java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                sql += " AND  date(a.time) BETWEEN date('" +
                        sdf.format(new Date(dateFilter.getStartTime())) + "')" +
                        " AND date('" +
                        sdf.format(new Date(dateFilter.getEndTime())) + "')";
            }
        }
        return getReadableDatabase().rawQuery(sql, null);
    }

    public TripSummary getExpense(int vehicleId, long rowId) {
        TripSummary result = null;
        // typeId -1 with no month or filter reduces the query to this vehicle and row, giving at
        // most one row; with no match the method returns null.
        Cursor c = queryExpenses(vehicleId, rowId, -1, null, null);
        if (c.moveToFirst()) {
            // The time column is read in this pattern. If parsing fails, the expense gets a null
            // date.
            final java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = c.getString(c.getColumnIndex("time"));
            Date d = null;
            try {
                d = simpleDateFormat.parse(date);

            } catch (ParseException e) {

            }
            result = new TripSummary(c.getLong(c.getColumnIndex("expense_id")),
                    c.getLong(c.getColumnIndex("type_id")),
                    c.getString(c.getColumnIndex("title")),
                    d,
                    c.getInt(c.getColumnIndex("odometer")),
                    c.getFloat(c.getColumnIndex("quantity")),
                    c.getFloat(c.getColumnIndex("price")),
                    c.getDouble(c.getColumnIndex("latitude")),
                    c.getDouble(c.getColumnIndex("longitude")),
                    c.getString(c.getColumnIndex("address")),
                    c.getString(c.getColumnIndex("comment"))
            );
        }
        // The cursor is closed whether or not a row was found.
        c.close();

        return result;
    }

    /**
     * Returns per-month totals for each expense type: the outer map is keyed by the first instant
     * of each month in ascending order, and each array maps type id to a TripSummary whose price
     * is the group's summed price. For example, two rows of type 6 priced 30 and 20 and one row of
     * type 5 priced 10 in the same month give one entry holding 6 → 50 and 5 → 10.
     */
    public LinkedHashMap<Date, LongSparseArray<TripSummary>> getExpensesByMonth(int vehicleId, ExpenseFilter filter) {
        LinkedHashMap<Date, LongSparseArray<TripSummary>> expenses = new LinkedHashMap<>();
        // With GROUP BY, columns other than the sum, such as odometer, comment and _id, come from
        // one row of each group rather than being combined.
        String sql = "SELECT *, " +
                "strftime('%Y-%m', time) AS valYearMonth," +
                " b.title AS typeTitle," +
                " SUM(price) AS valAmount" +
                " FROM expenses" +
                " INNER JOIN expense_types AS b " +
                " ON expense_type_id = b._id" +
                " WHERE vehicle_id = " + vehicleId;

        if (filter != null && filter.getStartTime() > 0 && filter.getEndTime() > 0) {
            java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            sql += " AND  date(time) BETWEEN date('" +
                    sdf.format(new Date(filter.getStartTime())) + "')" +
                    " AND date('" +
                    sdf.format(new Date(filter.getEndTime())) + "')";
        }
        // Ordering by month lets the loop below open a new bucket only when valYearMonth changes;
        // LinkedHashMap keeps that order for callers.
        sql += " GROUP BY valYearMonth, expense_type_id" +
                " ORDER BY valYearMonth";
        Cursor cs = getReadableDatabase().rawQuery(sql, null);
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM", Locale.getDefault());
        // The empty key never equals a real month, and data is still null on the first row, so the
        // first row always opens a bucket.
        String key = "";
        LongSparseArray<TripSummary> data = null;
        if (cs.moveToFirst()) {
            do {
                try {
                    String date1 = cs.getString(cs.getColumnIndex("valYearMonth"));
                    // Parsing the yyyy-MM text gives the start of that month in the default time
                    // zone, which becomes the map key.
                    Date d = simpleDateFormat.parse(date1);
                    long expTypeId = cs.getLong(cs.getColumnIndex("expense_type_id"));
                    TripSummary exp = new TripSummary(
                            cs.getLong(cs.getColumnIndex("_id")),
                            expTypeId,
                            cs.getString(cs.getColumnIndex("typeTitle")),
                            d,
                            cs.getInt(cs.getColumnIndex("odometer")),
                            cs.getFloat(cs.getColumnIndex("quantity")),
                            cs.getFloat(cs.getColumnIndex("valAmount")),
                            cs.getDouble(cs.getColumnIndex("latitude")),
                            cs.getDouble(cs.getColumnIndex("longitude")),
                            cs.getString(cs.getColumnIndex("address")),
                            cs.getString(cs.getColumnIndex("comment")));
                    // rows are ordered by month, so a new bucket starts whenever the month changes
                    if (data == null || !key.equals(date1)) {
                        data = new LongSparseArray<>();
                        expenses.put(d, data);
                    }
                    data.put(expTypeId, exp);
                    key = date1;
                } catch (Exception ignore) {
                }
            } while (cs.moveToNext());
        }
        cs.close();
        return expenses;
    }

    public Integer deleteExpense(long rowId) {
        int result = getWritableDatabase().delete("expenses",
                "_id=" + rowId, null);

        if (result > 0) {
            // DELETED is posted only when a row was removed; the count is returned boxed.
            notifier.post(ExpenseTable.ExpenseAction.DELETED);
        }
        return result;
    }

    /**
     * Stores a new expense of the type for the vehicle and returns its row id, or -1 when the
     * insert fails. INSERTED is posted only after a successful insert.
     */
    public long insertExpense(int vehicleId, long typeId, Date time, int odometer, float quantity, float price,
                              String address, String comment) {
        ContentValues values = expenseValues(time, odometer, quantity, price, address, comment);
        // vehicle_id and expense_type_id are added here rather than in expenseValues, because
        // updateExpense reuses those values and must leave both columns unchanged.
        values.put("vehicle_id", vehicleId);
        values.put("expense_type_id", typeId);
        long rowId = getWritableDatabase().insert("expenses", null, values);
        if (rowId != -1) {
            notifier.post(ExpenseTable.ExpenseAction.INSERTED);
        }
        return rowId;
    }

    /**
     * Changes the values of an expense (its vehicle and type stay) and returns the number of rows
     * changed. UPDATED is posted only when a row changed.
     */
    public int updateExpense(long rowId, Date time, int odometer, float quantity, float price,
                             String address, String comment) {
        int result = getWritableDatabase().update("expenses",
                expenseValues(time, odometer, quantity, price, address, comment),
                "_id=?", new String[] {Long.toString(rowId)});
        if (result > 0) {
            notifier.post(ExpenseTable.ExpenseAction.UPDATED);
        }
        return result;
    }

    /**
     * The time is written in the form that queryExpenses and SQLite's date functions read.
     */
    private ContentValues expenseValues(Date time, int odometer, float quantity, float price,
                                        String address, String comment) {
        ContentValues values = new ContentValues();
        // time must not be null, since format would throw. Locale.US keeps the digits ASCII, so
        // strftime and date() in the queries can read the stored text.
        values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time));
        values.put("odometer", odometer);
        values.put("quantity", quantity);
        values.put("price", price);
        values.put("address", address);
        values.put("comment", comment);
        return values;
    }

    /**
     * The expense queries join expense_types, so the system types of the journal's add buttons
     * are written on every open (with their titles in the current language).
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only handle cannot take the inserts, so the system types are written only on
        // writable opens.
        if (db.isReadOnly())
            return;
        // Fixed ids make CONFLICT_REPLACE overwrite the same rows on each open, so the titles
        // follow the current language.
        ExpenseTypeTable.putSystemType(db, 1L, context.getString(R.string.fab_title_expenses_other));
        ExpenseTypeTable.putSystemType(db, 2L, context.getString(R.string.fab_title_expenses_parts));
        ExpenseTypeTable.putSystemType(db, 4L, context.getString(R.string.fab_title_expenses_coffee));
        ExpenseTypeTable.putSystemType(db, 5L, context.getString(R.string.fab_title_expenses_car_wash));
        ExpenseTypeTable.putSystemType(db, 6L, context.getString(R.string.fab_title_expenses_gas_station));
    }

    /**
     * With isSystem true, only rows flagged is_system=1 are returned; with false, every type,
     * system ones included. The result is keyed by _id and is empty when nothing matches.
     */
    public LongSparseArray<IdName> getExpenseTypes(boolean isSystem) {
        LongSparseArray<IdName> values = new LongSparseArray<>();
        Cursor cursor = null;
        if (isSystem) {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM expense_types WHERE is_system=1", null);
        } else {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM expense_types", null);
        }

        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                values.put(id, new IdName(id, cursor.getString(cursor.getColumnIndex("title"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return values;
    }

    public void setHotCommandTitle(int vehicleId, int i, String json) {
        final ContentValues values = new ContentValues();

        // Index 0, 1 or 2 selects the first, second or third title column.
        switch (i) {
            case 0:
                values.put(VehicleTable.COLUMN_NAME_USER_COMMAND_1_TITLE, json);
                break;

            case 1:
                values.put(VehicleTable.COLUMN_NAME_USER_COMMAND_2_TITLE, json);
                break;

            case 2:
                values.put(VehicleTable.COLUMN_NAME_USER_COMMAND_3_TITLE, json);
                break;
        }

        SQLiteDatabase db = getWritableDatabase();
        long inserted = db.update("vehicle", values,
                "_id=" + vehicleId, null);
        // When no vehicle row has this id, a row is inserted holding only the _id and this title,
        // so getHotCommands finds it later.
        if (inserted == 0) {
            values.put("_id", vehicleId);
            db.insert("vehicle", null, values);
        }
    }

    public void setDefaultHotCommand(int vehicleId, int defaultHotCommand) {
        final ContentValues values = new ContentValues();

        values.put(VehicleTable.COLUMN_NAME_DEFAULT_HOT_COMMAND, defaultHotCommand);

        SQLiteDatabase db = getWritableDatabase();
        long inserted = db.update("vehicle", values,
                "_id=" + vehicleId, null);
        // Same upsert as setHotCommandTitle: a missing vehicle row is created with only the _id
        // and this column set.
        if (inserted == 0) {
            values.put("_id", vehicleId);
            db.insert("vehicle", null, values);
        }
    }


    /**
     * Empty or null titles are replaced by the localized hint strings. A missing vehicle row gives
     * default command 6, matching the column default in VehicleTable.
     */
    public HotCommands getHotCommands(int vehicleId) {

        HotCommands result;
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM vehicle WHERE _id=" + vehicleId, null);
        if (c.moveToFirst()) {
            int defaultHotCommand = c.getInt(c.getColumnIndex(VehicleTable.COLUMN_NAME_DEFAULT_HOT_COMMAND));
            String command1 = c.getString(c.getColumnIndex(VehicleTable.COLUMN_NAME_USER_COMMAND_1_TITLE));
            String command2 = c.getString(c.getColumnIndex(VehicleTable.COLUMN_NAME_USER_COMMAND_2_TITLE));
            String command3 = c.getString(c.getColumnIndex(VehicleTable.COLUMN_NAME_USER_COMMAND_3_TITLE));
            result = new HotCommands(defaultHotCommand, TextUtils.isEmpty(command1) ? context.getString(R.string.pref_user_command_1_hint) : command1,
                    TextUtils.isEmpty(command2) ? context.getString(R.string.pref_user_command_2_hint) : command2,
                    TextUtils.isEmpty(command3) ? context.getString(R.string.pref_user_command_3_hint) : command3);
        } else
            result = new HotCommands(6, context.getString(R.string.pref_user_command_1_hint),
                    context.getString(R.string.pref_user_command_2_hint),
                    context.getString(R.string.pref_user_command_3_hint));
        c.close();
        return result;
    }

    /**
     * Synchronized on this instance, and it only updates: an unknown vehicleId changes nothing and
     * creates no row.
     */
    public synchronized void updateTagProperties(int vehicleId, PhoneLocalProperties msg) {
        ContentValues values = new ContentValues();
        values.put(VehicleTable.COLUMN_NAME_ARM_ON_TAG, msg.isUseAsArmTag());
        values.put(VehicleTable.COLUMN_NAME_DISARM_ON_TAG, msg.isUseAsDisarmTag());
        values.put(VehicleTable.COLUMN_NAME_IMMO, msg.isUseAsImmoTag());
        values.put(VehicleTable.COLUMN_NAME_ARM_RSSI, msg.getArmRSSIThreshold());
        values.put(VehicleTable.COLUMN_NAME_DISARM_RSSI, msg.getDisarmRSSIThreshold());
        getWritableDatabase().update("vehicle", values,
                "_id=" + vehicleId, null);
    }

    /**
     * Runs on the first open of the file and creates all five tables, whichever binding opens it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        VehicleTable.createTable2(db);
        ObdManufacturesTable.createTable(db);
        ObdCodesTable.createTable(db);
        ExpenseTable.createTable(db);
        ExpenseTypeTable.createTable(db);
    }

    /**
     * Every table helper receives the same versions; the expense helpers make no changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VehicleTable.upgradeTable2(db, oldVersion, newVersion);
        ObdManufacturesTable.upgradeTable(db, oldVersion, newVersion);
        ObdCodesTable.upgradeTable(db, oldVersion, newVersion);
        ExpenseTable.upgradeTable(db, oldVersion, newVersion);
        ExpenseTypeTable.upgradeTable(db, oldVersion, newVersion);
    }
}
