/*
 * Runs the add-car screen against AlarmUnitStandIn units. Each press of the Next button moves the
 * screen on, and its state text is polled until the expected message shows. One test picks one of
 * two units found and checks the saved vehicle row. Another switches Bluetooth, location
 * permission and location on and off, expects each problem's message, then opens the pairing
 * guide. A third cancels after a find and scans again. Units installed by a test are removed in
 * tearDown.
 */
package telvetor.mobicar2.connect;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.fragments.WebViewFragment;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-car screen lets the user pick one of several units, and tells what keeps it from scanning. */
@RunWith(RobolectricTestRunner.class)
public class AddCarTest {
    /**
     * Units installed by a test; they stay null in a test that installs none, so tearDown skips
     * them.
     */
    private AlarmUnitStandIn first;
    private AlarmUnitStandIn second;
    private DeviceAdd2Activity adding;

    /**
     * Uninstalls the units so that a later test does not find them.
     */
    @After
    public void tearDown() {
        if (first != null) first.uninstall();
        if (second != null) second.uninstall();
    }

    @Test
    public void ofTwoUnitsFoundThePickedOneIsLinked() {
        Application app = RuntimeEnvironment.getApplication();
        // Two units at different addresses, types and serials, so that the scan finds several.
        first = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:07", 2, 1001L);
        second = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:08", 3, 2002L);
        adding = Robolectric.buildActivity(DeviceAdd2Activity.class, TestSupport.launch()).setup().get();
        // The first Next starts the scan; the state text then reports that several units were
        // found.
        next();
        assertTrue("two found", AlarmUnitStandIn.runUntil(() -> state(R.string.activity_device_add_found_several_text), 10000));
        next();
        // The second Next shows the list of units found.
        RecyclerView list = adding.findViewById(R.id.list);
        // The list binds its rows only after a layout, so it is given a phone-sized one first.
        TestSupport.layout(list);
        View picked = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row showing the second unit's serial; if no row shows it, picked stays null and
            // the click below throws.
            if (TestSupport.shownText(list.getChildAt(i)).contains("\u2116 002 002")) picked = list.getChildAt(i);
        }
        // Clicking a row selects that unit and sets its serial in tv_serial.
        picked.performClick();
        assertTrue("picked", AlarmUnitStandIn.runUntil(() -> state(R.string.activity_device_add_ready_to_link_text)
                && ((TextView) adding.findViewById(R.id.tv_serial)).getText().toString().equals("\u2116 002 002"), 5000));
        next();
        assertTrue("linked", AlarmUnitStandIn.runUntil(() -> shadowOf(adding).peekNextStartedActivity() != null, 15000));
        // Only the picked unit is checked as bonded.
        assertTrue(second.isBonded());
        try (Cursor car = TestSupport.carRows()) {
            assertTrue(car.moveToFirst());
            assertEquals(second.address(), car.getString(car.getColumnIndex("ble_device_address")));
            // The row stores the unit's address and a version of 4 for this type-3 unit, and the
            // count shows that only one car was saved.
            assertEquals("type 3 units connect in mode 4", 4, car.getInt(car.getColumnIndex("mobicar_version")));
            assertEquals(1, car.getCount());
        }
    }

    @Test
    public void bluetoothOffNoPermissionAndLocationOffEachShowTheirMessageAndHelpOpensTheGuide() {
        Application app = RuntimeEnvironment.getApplication();
        // prepareHost sets up the Bluetooth host without installing any unit.
        AlarmUnitStandIn.prepareHost(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        adding = Robolectric.buildActivity(DeviceAdd2Activity.class, TestSupport.launch()).setup().get();

        // Each problem is switched on alone, and the one before it is undone, so that each message
        // can only come from its own cause.
        shadowOf(adapter).setEnabled(false);
        assertEquals(adding.getString(R.string.activity_device_add_bluetooth_disabled_text), problemAfterNext());
        shadowOf(adapter).setEnabled(true);
        // Both location permissions are denied, since either one could allow the scan.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(adding.getString(R.string.activity_device_add_permission_denied_text), problemAfterNext());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With Bluetooth on and permission granted, only the location setting remains to block the
        // scan.
        shadowOf(location).setLocationEnabled(false);
        assertEquals(adding.getString(R.string.activity_device_add_location_disabled_text), problemAfterNext());

        shadowOf(location).setLocationEnabled(true);
        // With every problem cleared, Next starts a short scan and the error block is hidden.
        next();
        assertTrue("scanning", state(R.string.activity_device_add_short_scan_text));
        assertEquals(View.GONE, adding.findViewById(R.id.ll_error).getVisibility());
        adding.findViewById(R.id.btn_help).performClick();
        TestSupport.idle(300);
        Fragment guide = adding.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(guide instanceof WebViewFragment);
        WebView page = (WebView) guide.getView();
        // Help replaces the fragment container with a web view that loads the pairing guide from
        // the app's assets.
        assertEquals("file:///android_asset/guide/pairing/pairing.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aCancelledFindIsScannedForAgainOnNext() {
        first = AlarmUnitStandIn.install(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:09", 2, 1003L);
        adding = Robolectric.buildActivity(DeviceAdd2Activity.class, TestSupport.launch()).setup().get();
        next();
        assertTrue("found", AlarmUnitStandIn.runUntil(() -> state(R.string.activity_device_add_ready_to_link_text), 10000));
        // Cancelling goes through the presenter directly, with no button press.
        adding.getPresenter().onCancel();
        TestSupport.idle(300);
        // After a cancel the screen is back in its ready-to-scan state, so the next Next scans
        // anew instead of linking.
        assertTrue("cancelled", state(R.string.activity_device_add_ready_to_scan_text));
        next();
        assertTrue("found again", AlarmUnitStandIn.runUntil(() -> state(R.string.activity_device_add_ready_to_link_text), 10000));
    }

    /**
     * Presses Next and idles long enough for the screen to act on it.
     */
    private void next() {
        adding.findViewById(R.id.btn_next).performClick();
        TestSupport.idle(300);
    }

    /**
     * Presses Next, requires the error block to be visible, and returns its message.
     */
    private String problemAfterNext() {
        next();
        assertEquals(View.VISIBLE, adding.findViewById(R.id.ll_error).getVisibility());
        return ((TextView) adding.findViewById(R.id.tv_error)).getText().toString();
    }

    /**
     * True when the state text shows the given string resource; used both as a direct check and as
     * a polled condition.
     */
    private boolean state(int text) {
        return ((TextView) adding.findViewById(R.id.tv_state)).getText().toString().equals(adding.getString(text));
    }
}
