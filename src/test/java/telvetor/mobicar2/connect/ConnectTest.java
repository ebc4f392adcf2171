/*
 * Drives a saved car with auto-connect on through a whole connection life.
 * AlarmUnitStandIn.install registers a unit, and TestSupport saves it as the car that MainActivity
 * opens. The toolbar's BtStateView icon is read back as the drawable resource it was created from.
 * Each phase polls with runUntil until the unit's link and the icon agree. The unit field is
 * shared with tearDown, which uninstalls it after the test.
 */
package telvetor.mobicar2.connect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.library.R;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.services.M2Service;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A saved car with auto-connect on connects as a BLE client, comes back after a drop and after Bluetooth
 * goes off and on, and the toolbar's link state shows it and switches auto-connect off. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Installed at the start of the test and uninstalled in tearDown.
     */
    private AlarmUnitStandIn unit;

    @After
    public void tearDown() {
        unit.uninstall();
    }

    @Test
    public void aCarWithAutoConnectReconnectsAfterADropUntilTheLinkIsSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        unit = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:03", 2, 7005L);
        TestSupport.saveStandInCar(unit);
        // No connect action follows, so the first wait passes only if launching MainActivity links
        // the saved car by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
        BtStateView state = TestSupport.btStateView(main.getWindow().getDecorView());
        ImageView icon = state.findViewById(R.id.ib_button);

        // The link counts as up only when the unit reports a connection and the icon shows
        // bluetoush_ok, within 15 seconds.
        assertTrue("connected", AlarmUnitStandIn.runUntil(() -> unit.isConnected() && shown(icon) == R.drawable.bluetoush_ok, 15000));
        unit.dropLink();
        // After dropLink the icon must leave bluetoush_ok within 5 seconds; the next wait then
        // expects a reconnect with no user action.
        assertTrue("dropped", AlarmUnitStandIn.runUntil(() -> shown(icon) != R.drawable.bluetoush_ok, 5000));
        assertTrue("reconnected", AlarmUnitStandIn.runUntil(() -> unit.isConnected() && shown(icon) == R.drawable.bluetoush_ok, 15000));

        // Bluetooth goes off for longer than the retry delay, then comes back: the service links the car again.
        Robolectric.buildService(M2Service.class).create();
        // TURNING_OFF is sent before OFF, in the same order as the adapter's own state changes.
        bluetooth(app, BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(app, BluetoothAdapter.STATE_OFF);
        assertTrue("bluetooth off", AlarmUnitStandIn.runUntil(() -> shown(icon) != R.drawable.bluetoush_ok, 5000));
        TestSupport.idle(2500);
        bluetooth(app, BluetoothAdapter.STATE_ON);
        assertTrue("linked again", AlarmUnitStandIn.runUntil(() -> unit.isConnected() && shown(icon) == R.drawable.bluetoush_ok, 15000));

        // A long click on the link view's root switches auto-connect off for the car.
        state.findViewById(R.id.fl_root).performLongClick();
        assertTrue("switched off", AlarmUnitStandIn.runUntil(() -> shown(icon) == R.drawable.bluetoush_disable, 5000));
        // Waiting 3 seconds and then finding no connection shows that no reconnect happened after
        // auto-connect was switched off.
        TestSupport.idle(3000);
        assertFalse(unit.isConnected());
        try (Cursor row = TestSupport.carRows()) {
            row.moveToFirst();
            // The switch is stored: the car's auto-connect column now holds 0.
            assertEquals(0, row.getInt(row.getColumnIndex("ble_device_auto_connect")));
        }
    }

    /**
     * Sets the shadow adapter to the same state that the broadcast reports, so code that queries
     * the adapter sees it too. On OFF it also drops the unit's link, then broadcasts
     * ACTION_STATE_CHANGED and runs the main looper for 100 ms.
     */
    private void bluetooth(Application app, int state) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setState(state);
        if (state == BluetoothAdapter.STATE_OFF) unit.dropLink();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        TestSupport.idle(100);
    }

    private static int shown(ImageView icon) {
        // Returns 0 for an empty icon, so an icon with no drawable never matches any R.drawable id
        // in the checks above.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
