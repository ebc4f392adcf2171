/*
 * Writes and reads the app's database through its query methods. The first test takes the
 * VehicleDatabase injected into an InitService, reading it from a private field by reflection. It
 * stores a car with a BLE connection and tag properties, hot commands, auto-connect, flash data
 * and expenses, reads each back, and checks that deleting the car removes its expenses. The second
 * test saves a car with no connection through the library's own helper and checks that
 * DeviceManager.findDevice passes it over.
 */
package telvetor.mobicar2.database;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble2.BaseBleConnection;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.models.HotCommands;
import telvetor.mobicar2.models.TripSummary;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;
import telvetor.mobicar2.services.InitService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tables that the app's database helper creates hold what its vehicle and expense queries write and read. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTablesTest {
    @Test
    public void tablesHoldWhatTheQueriesWriteAndRead() {
        Context app = RuntimeEnvironment.getApplication();
        // The InitService is only a target for injection; none of its service callbacks are run.
        InitService holder = new InitService();
        App.getAppComponent().inject(holder);
        VehicleDatabase db = ReflectionHelpers.getField(holder, "dictionaryInitializer");
        String address = "AA:BB:CC:DD:EE:01";
        BleDeviceConnection unit = new BleDeviceConnection(app, 3, address);
        // The five values come back through their getters in the same order: -70 as the disarm
        // threshold and -60 as the arm threshold.
        unit.setProperties(new PhoneLocalProperties(true, false, true, -70, -60));
        // The returned int is the new car's id, and every later per-car call uses it.
        int car = db.saveVehicle(new DeviceImageCache(0, 1234567L, "Car", "A123BC", 1000, unit));
        // Title slot 1 is read back as user command 2.
        db.setHotCommandTitle(car, 1, "Lights");
        db.setDefaultHotCommand(car, 10);
        db.setVehicleAutoConnect(car, true);
        // The flash values are keyed by the unit's address, not by the car's id.
        db.setFlashBuildInfo(address, 800);
        db.setFlashBytesSent(address, 256);
        db.setFlashBody(address, new byte[]{1, 2, 3});

        DeviceImageCache saved = db.getVehicles().get(0);
        assertEquals(1234567L, saved.getKey());
        assertEquals("A123BC", saved.getNumber());
        assertEquals(1000, saved.getOdometer());
        assertTrue(saved.getDevice().isPaused()); // auto-connect on
        // The tag properties are read back from the stored connection after casting it to
        // BaseBleConnection.
        PhoneLocalProperties tag = ((BaseBleConnection) saved.getDevice()).getLocalProperties();
        assertEquals("true false true -70 -60", tag.isUseAsArmTag() + " " + tag.isUseAsDisarmTag() + " "
                + tag.isUseAsImmoTag() + " " + tag.getDisarmRSSIThreshold() + " " + tag.getArmRSSIThreshold());
        HotCommands hot = db.getHotCommands(car);
        assertEquals(10, hot.getDefaultHotCommand());
        assertEquals("Lights", hot.getUserCommand2());
        assertEquals(800, db.getFlashBuildInfo(address));
        assertEquals(256, db.getFlashBytesSent(address));
        assertArrayEquals(new byte[]{1, 2, 3}, db.getFlashBody(address));

        // Five expense types are listed for the argument true.
        assertEquals(5, db.getExpenseTypes(true).size());
        long id = db.insertExpense(car, 6, new Date(), 1200, 20, 30, "Main street", "full tank");
        // The update keeps type 6 and replaces the odometer 1200 with 1300; its fifth argument,
        // 35, is read back as the price.
        db.updateExpense(id, new Date(), 1300, 25, 35, "Main street", "");
        TripSummary expense = db.getExpense(car, id);
        assertEquals(6, expense.getTypeId());
        assertEquals(1300, expense.getOdometer());
        assertEquals(35f, expense.getPrice(), 0.001);
        // One expense falls into a single month group when null is passed as the second argument.
        assertEquals(1, db.getExpensesByMonth(car, null).size());
        // Deleting the car leaves no expenses under its id; the cursor is closed by hand, and no
        // cars remain.
        db.deleteVehicle(car);
        Cursor left = db.queryExpenses(car, -1, -1, null, null);
        assertEquals(0, left.getCount());
        left.close();
        assertEquals(0, db.getVehicles().size());
    }

    @Test
    public void aCarWithNoConnectionIsPassedOverWhenAConnectionIsLookedUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The same relay is shared by the database and the manager.
        EventRelay relay = new EventRelay();
        // The library's helper reads cars with no connection.
        telvetor.mobicar2.library.database.VehicleDatabase plain =
                new telvetor.mobicar2.library.database.VehicleDatabase(app, 3, relay);
        // The car is saved with a null number and no connection.
        plain.saveVehicle(new DeviceImageCache(0, 1L, "Car", null, 0, null));
        DeviceManager cars = new DeviceManager(plain, app.getSharedPreferences("cars", Context.MODE_PRIVATE), relay);
        // Looking up a connection that belongs to no car returns null, and the car with no
        // connection does not make the lookup fail.
        assertNull(cars.findDevice(new BleDeviceConnection(app, 3, "AA:BB:CC:DD:EE:01")));
    }
}
