/*
 * Follows one alarm unit from a scan to a saved car, a connection and an arm command.
 * TestSupport.addFoundUnit returns the intent that opens MainActivity, and the cars table is read
 * directly to check what was stored. The same intent then starts the activity. The unit is
 * installed by the test and uninstalled in tearDown.
 */
package telvetor.mobicar2.connect;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the alarm unit's stand-in: a scan finds it, it is saved as a car, connects, and obeys. */
@RunWith(RobolectricTestRunner.class)
public class StandInCarTest {
    private AlarmUnitStandIn unit;

    @After
    public void tearDown() {
        unit.uninstall();
    }

    @Test
    public void theFoundUnitIsSavedConnectedFromTheToolbarAndArmedFromTheDashboard() {
        Context app = RuntimeEnvironment.getApplication();
        unit = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:01", 2, 1234567L);
        Intent main = TestSupport.addFoundUnit();
        // Adding the found unit has also bonded with it.
        assertTrue(unit.isBonded());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        try (Cursor car = TestSupport.carRows()) {
            assertTrue(car.moveToFirst());
            assertEquals("AA:BB:CC:DD:EE:01", car.getString(car.getColumnIndex("ble_device_address")));
            // The new car is stored with auto-connect off, so nothing links until
            // connectDefaultCar below.
            assertEquals(0, car.getInt(car.getColumnIndex("ble_device_auto_connect")));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The connection is started from the toolbar, and the wait allows 15 seconds for the unit
        // to report it.
        TestSupport.connectDefaultCar(activity);
        assertTrue("connected", AlarmUnitStandIn.runUntil(unit::isConnected, 15000));
        try (Cursor car = TestSupport.carRows()) {
            car.moveToFirst();
            // Connecting from the toolbar turns the car's stored auto-connect flag to 1.
            assertEquals(1, car.getInt(car.getColumnIndex("ble_device_auto_connect")));
        }

        // The disarm view is looked up once here and then polled for visibility after the arm
        // click.
        View disarm = activity.findViewById(R.id.ib_disarm);
        // The arm button only appears after the first state reaches the dashboard, so it is waited
        // for before it is clicked.
        assertTrue("first state", AlarmUnitStandIn.runUntil(() -> activity.findViewById(R.id.ib_arm).isShown(), 10000));
        activity.findViewById(R.id.ib_arm).performClick();
        assertTrue("armed", AlarmUnitStandIn.runUntil(() -> disarm.getVisibility() == View.VISIBLE, 10000));
        // The arm is checked both in the unit's own guard mode and in the buttons, where arm is
        // now gone and disarm is visible.
        assertEquals(CarState.GUARD_MODE_ARM, unit.guardMode());
        assertEquals(View.GONE, activity.findViewById(R.id.ib_arm).getVisibility());
    }
}
