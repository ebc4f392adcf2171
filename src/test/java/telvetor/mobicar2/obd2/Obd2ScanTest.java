package telvetor.mobicar2.obd2;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.fragments.ObdErrorListFragment;
import telvetor.mobicar2.library.views.Obd2ScanProgressView;
import telvetor.mobicar2.library.database.ObdManufacturesTable;
import telvetor.mobicar2.services.InitService;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OBD2 scan with the demo car and the alarm unit's stand-in, from the main screen's menu, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Obd2ScanTest {
    @Test
    public void scanNeedsTheIgnitionListsTheErrorsAndClearsThem() {
        MainActivity main = TestSupport.startWithDemoCar();
        View scan = openScan(main);
        // the lock covers the scan until the demo car is connected, then lets it through
        View lock = (View) scan.findViewById(R.id.tv_lock_message).getParent();
        assertEquals(View.VISIBLE, lock.getVisibility());
        TestSupport.connectDefaultCar(main);
        assertEquals(View.GONE, lock.getVisibility());
        scan.findViewById(R.id.btn_rescan).performClick();
        // With the ignition off, the scan only shows this toast.
        assertEquals(main.getString(R.string.obd2_ign_not_active_text), ShadowToast.getTextOfLatestToast());
        Obd2ScanProgressView band = scan.findViewById(R.id.view_scan_progress);
        band.startAnimation(); // as while a scan runs: leaving the screen stops the sweep

        // arm and start the engine from the dashboard: the ignition comes on
        main.onBackPressed();
        // The band's TimeAnimator is read from its "animator" field, and after leaving the screen
        // it must no longer be started.
        assertFalse(((TimeAnimator) ReflectionHelpers.getField(band, "animator")).isStarted());
        TestSupport.idle(200);
        // The idles after arm and start let each command finish before the next click.
        main.findViewById(R.id.ib_arm).performClick();
        TestSupport.idle(1500);
        // Every data source gets empty media info, so Robolectric's shadow player can prepare the
        // start sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the start sound
        main.findViewById(R.id.ib_start).performClick();
        TestSupport.idle(1500);

        scan = openScan(main);
        scan.findViewById(R.id.btn_rescan).performClick();
        // The scan takes a while, so the long idle lets it finish and replace the scan screen with
        // the error list.
        TestSupport.idle(4000);
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(list instanceof ObdErrorListFragment);
        RecyclerView rows = list.getView().findViewById(R.id.rv_list);
        TestSupport.layout(rows);
        // The demo car reports three errors.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("P1425", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_error)).getText().toString());
        // P1425 has no description here, so its row shows the unknown-code text.
        assertEquals(main.getString(R.string.obd2_unknown_error_code_text),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_description)).getText().toString());

        list.getView().findViewById(R.id.btn_clear_list).performClick();
        TestSupport.idle(100);
        // Clearing asks for confirmation in a dialog tagged "confirm_clear_errors", and the
        // positive button clears.
        TestSupport.pressDialogButton(main.getSupportFragmentManager(), "confirm_clear_errors", android.content.DialogInterface.BUTTON_POSITIVE);
        TestSupport.idle(300);
        // The scan screen is looked up again by its tag, because the list had replaced it.
        scan = main.getSupportFragmentManager().findFragmentByTag("obd2").getView();
        scan.findViewById(R.id.btn_rescan).performClick();
        TestSupport.idle(4000);
        // Once the errors are cleared, a rescan shows the no-errors panel.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.fl_no_errors).getVisibility());

        // The make can't be looked up: each scan from this screen says so and still ends.
        Fragment scanner = main.getSupportFragmentManager().findFragmentByTag("obd2");
        ((VehicleDatabase) ReflectionHelpers.getField(scanner, "errorService")).getWritableDatabase()
                .execSQL("DROP TABLE " + ObdManufacturesTable.TABLE_NAME);
        ShadowChoreographer.setPaused(true); // so a scan that never ends can't keep idle() busy
        for (int i = 0; i < 2; i++) {
            TestSupport.cars().getDefaultDevice().getConnection().clearObd2Errors(); // the next read finds none
            // Here the scan is started from tv_btn_help.
            scan.findViewById(R.id.tv_btn_help).performClick();
            TestSupport.idle(4000);
            assertEquals(main.getString(R.string.obd2_error_data_fetch_text), ShadowToast.getTextOfLatestToast());
            // The message carries i, so a failure names which of the two scans failed.
            assertEquals("scan " + i, View.VISIBLE, scan.findViewById(R.id.fl_no_errors).getVisibility());
        }
    }

    @Test
    public void standInUnitsCodesAreDescribedAsCommonAndUnderTheMakeOfItsVin() {
        AlarmUnitStandIn unit = AlarmUnitStandIn.install(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:12", 2, 7005L);
        try {
            unit.setVin("WVWZZZ1JZ3W386752"); // a Volkswagen
            unit.setObd2Errors("P0300", "P1100");
            unit.setIgnition(true);
            TestSupport.saveStandInCar(unit); // it connects by itself: a long press would turn that off
            // TestSupport.launch supplies the intent the main screen starts with.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
            Intent init = Obd2RulesTest.initIntent(RuntimeEnvironment.getApplication());
            // The dictionary must be filled before the scan, so that both codes have descriptions.
            Robolectric.buildIntentService(InitService.class, init).create().handleIntent(); // the dictionary
            View scan = openScan(main);
            View lock = (View) scan.findViewById(R.id.tv_lock_message).getParent();
            // Waits up to the given limit for the lock to disappear, and fails with "connected" if
            // it never does.
            assertTrue("connected", AlarmUnitStandIn.runUntil(() -> lock.getVisibility() == View.GONE, 20000));
            ShadowChoreographer.setPaused(true); // so the scan's endless animation can't keep idle() busy
            scan.findViewById(R.id.btn_rescan).performClick();
            // The scan is done once the error list replaces the scan screen.
            assertTrue("listed", AlarmUnitStandIn.runUntil(() -> main.getSupportFragmentManager()
                    .findFragmentById(R.id.main_container) instanceof ObdErrorListFragment, 10000));
            RecyclerView rows = main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                    .getView().findViewById(R.id.rv_list);
            TestSupport.layout(rows);
            assertEquals("P0300\nRandom or multiple cylinder misfire detected\n"
                    + "P1100\nVolkswagen specific code: fuel and air metering fault\n", TestSupport.shownText(rows));
        } finally {
            unit.uninstall();
        }
    }

    private static View openScan(MainActivity main) {
        // The idle lets the menu's fragment change commit before the fragment tagged "obd2" is
        // looked up.
        shadowOf(main).clickMenuItem(R.id.action_obd2);
        TestSupport.idle(300);
        return main.getSupportFragmentManager().findFragmentByTag("obd2").getView();
    }
}
