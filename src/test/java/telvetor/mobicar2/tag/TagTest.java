/*
 * Stands up a type-0 alarm unit, starts the main screen and waits until the unit has connected to
 * the phone's GATT server and read the phone's 7-byte tag properties, which are checked against
 * the clock and the car's stored RSSI thresholds. Turning the car's link on must bring the start
 * command. After that, a door zone, a log record and CAN readings set on the unit must each appear
 * on the dashboard, and every wait idles the main looper through runUntil.
 */
package telvetor.mobicar2.tag;

import android.app.Application;
import android.database.Cursor;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.standin.AlarmUnitStandIn;
import telvetor.mobicar2.standin.PhoneGattServerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A type-0 unit connects to the phone's GATT server, reads the phone's tag properties there, gets its start
 * command when its link is turned on, and its status and events reach the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattServerShadow.class)
public class TagTest {
    private AlarmUnitStandIn unit;

    @After
    public void tearDown() {
        unit.uninstall();
    }

    @Test
    public void theUnitReadsThePhonesPropertiesAndItsEventsShow() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before the activity starts, since a scan is handed the stored results only
        // when it starts; install also turns Bluetooth and location on and grants the permissions.
        unit = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:04", 0, 4242L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.addFoundUnit()).setup().get();
        assertTrue("connected to the phone", AlarmUnitStandIn.runUntil(
                () -> unit.isConnected() && unit.phoneProperties() != null, 20000));

        byte[] properties = unit.phoneProperties();
        // Seconds since 1 January 2000 local time, the same epoch the unit's log records use; the
        // first four property bytes carry this count little-endian.
        long since2000 = (System.currentTimeMillis()
                - new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis()) / 1000;
        // Compared as doubles within 120 seconds, which covers the time between the phone's write
        // and this check.
        assertEquals(since2000, ByteBuffer.wrap(properties).order(ByteOrder.LITTLE_ENDIAN).getInt(), 120);
        assertEquals("arm, disarm and immobiliser tag", 0x07, properties[4]);
        assertEquals("arm threshold", -127, properties[5]);
        assertEquals("disarm threshold", -60, properties[6]);
        try (Cursor row = TestSupport.carRows()) {
            row.moveToFirst();
            assertEquals(-127, row.getInt(row.getColumnIndex("arm_rssi_threshold")));
            assertEquals(-60, row.getInt(row.getColumnIndex("disarm_rssi_threshold")));
        }

        // Turning the new unit's link on writes the start command to it.
        TestSupport.connectDefaultCar(main);
        // Command 32 marks the unit linked, and a type-0 unit then connects to the phone's server
        // 200 ms later.
        assertTrue("start command", AlarmUnitStandIn.runUntil(() -> unit.commands().contains(32), 10000));

        unit.setZone(AlarmUnitStandIn.ZONE_DOOR_DRV, true);
        assertTrue("car state", AlarmUnitStandIn.runUntil(
                () -> main.findViewById(R.id.iv_door_left_front_open).getVisibility() == View.VISIBLE, 10000));
        unit.sendLogRecord(5, 1);
        // Event 5 with param 1 must show in the journal as the arm record's text.
        assertTrue("log record", AlarmUnitStandIn.runUntil(() -> TestSupport.shownText(main.findViewById(R.id.rv_journal))
                .contains(main.getString(R.string.log_record_ge_arm)), 10000));
        unit.setCanData(12345, 0, 124, 23, -7, 0, 90, 60, -60);
        assertTrue("CAN data", AlarmUnitStandIn.runUntil(() -> TestSupport.shownText(main.findViewById(R.id.vp_vertical))
                .contains("-7\n"), 10000));
    }
}
