/*
 * Checks the autostart screen against the demo car's unit: the timer list, the dialog that adds,
 * edits or deletes a timer, and the parameter rows in the second tab. Each test opens the screen
 * on a connected car and acts through its views and dialogs. It then reads the unit's values back
 * through the car's connection with timers() or UnitSettingsTest.unitValue. Timers live in
 * fourteen unit settings whose ids come from TIMER_SLOTS; the list shows, sorted by time, those
 * not marked deleted.
 */
package telvetor.mobicar2.settings;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import rx.Subscription;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.fragments.AutostartSchedulerFragment;
import telvetor.mobicar2.library.dialog.SchedulerDialogFragment;
import telvetor.mobicar2.library.models.ble.AutostartScheduler;
import telvetor.mobicar2.library.views.WeekScheduleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telvetor.mobicar2.settings.UnitSettingsTest.unitValue;

/** With the demo car: autostart parameters and the weekly timers. */
@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    /**
     * Resource ids of the fourteen timer settings; each resolves to a setting id at run time, and
     * those setting ids are the keys timers() returns.
     */
    private static final int[] TIMER_SLOTS = {R.integer.settings_TimerRun0, R.integer.settings_TimerRun1,
            R.integer.settings_TimerRun2, R.integer.settings_TimerRun3, R.integer.settings_TimerRun4,
            R.integer.settings_TimerRun5, R.integer.settings_TimerRun6, R.integer.settings_TimerRun7,
            R.integer.settings_TimerRun8, R.integer.settings_TimerRun9, R.integer.settings_TimerRun10,
            R.integer.settings_TimerRun11, R.integer.settings_TimerRun12, R.integer.settings_TimerRun13};

    @Test
    public void timersAreListedAddedEditedDeletedAndParametersWritten() {
        MainActivity activity = openAutostart();
        ViewGroup list = activity.findViewById(R.id.ll_schedulers);
        assertEquals("the demo car's three timers", 3, list.getChildCount());

        // Found before adding, so the assertions below can look at the slot the new timer went
        // into.
        int firstFree = firstFreeSlot(activity);
        activity.findViewById(R.id.btn_add_scheduler).performClick();
        setTimer(6, 5, true, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, list.getChildCount());
        // 6:05 comes before the demo car's three timers, so it becomes the first row.
        assertEquals("6:05", time(list, 0));
        AutostartScheduler added = timers(activity).get(firstFree);
        assertFalse(added.isTimerDeleted());
        // Minutes since midnight: 6 * 60 + 5 = 365.
        assertEquals(6 * 60 + 5, added.getMinutes());
        // The Monday box cb_day_1 appears as index 2 of the day selection.
        assertTrue(added.getDaysOfWeekSelection().get(2));

        // Editing the 6:05 row to 15:30 moves it to the end, index 3 of 4.
        list.getChildAt(0).performClick();
        setTimer(15, 30, false, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, list.getChildCount());
        assertEquals("sorted by time", "15:30", time(list, 3));
        list.getChildAt(3).performClick();
        // The neutral button deletes the timer: the row goes, and the slot is marked deleted and
        // free again.
        setTimer(15, 30, false, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(3, list.getChildCount());
        assertTrue(timers(activity).get(firstFree).isTimerDeleted());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Selects the second tab; the 1500 ms idle lets its rows read their values.
        TestSupport.idle(1500);
        activity.findViewById(R.id.spn_pit_stop).findViewById(R.id.ll_root).performClick();
        // The spinner row opens a single-choice dialog, and clicking position 2 writes index 2 to
        // the unit.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 2, 2);
        TestSupport.idle(1000);
        assertEquals(2, unitValue(activity, R.integer.settings_PitStopTimeIndex)[0]);
    }

    @Test
    public void fourteenSlotsLimitRestartedDialogAndRefusedTimerWrite() {
        MainActivity activity = openAutostart();
        ViewGroup list = activity.findViewById(R.id.ll_schedulers);
        // Eleven timers at 3:00 to 13:00, added to the three present, fill all 14 slots.
        for (int i = 3; i < 14; i++) {
            activity.findViewById(R.id.btn_add_scheduler).performClick();
            setTimer(i, 0, true, AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(14, list.getChildCount());
        // A fifteenth add opens no timer dialog but a message that names the limit of 14.
        activity.findViewById(R.id.btn_add_scheduler).performClick();
        TestSupport.idle(300);
        String limit = String.format(Locale.getDefault(),
                activity.getString(R.string.fragment_autostart_scheduler_max_schedulers_count_text), 14);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(limit));
        ShadowDialog.getLatestDialog().dismiss();

        // The dialog of the timer at 3:00 (slot 3) is restarted from its saved state: OK still edits that slot.
        int slot = ((WeekScheduleView) list.getChildAt(0)).getSchedulerId();
        // The clicked row's slot id was read before the restart, so that slot can be checked after
        // the restarted dialog writes.
        list.getChildAt(0).performClick();
        TestSupport.idle(300);
        FragmentManager fm = scheduler(activity).getFragmentManager();
        SchedulerDialogFragment open = (SchedulerDialogFragment) fm.findFragmentByTag("tag");
        // The open dialog's state is saved and a new fragment is shown from it, as after the
        // system recreates the dialog.
        Fragment.SavedState saved = fm.saveFragmentInstanceState(open);
        open.dismiss();
        SchedulerDialogFragment restarted = new SchedulerDialogFragment();
        restarted.setInitialSavedState(saved);
        restarted.show(fm, "tag");
        TestSupport.idle(300);
        // The restarted dialog gets the scheduler tab as its target again, so its OK result
        // reaches the list.
        restarted.withTargetFragment(scheduler(activity), 0);
        setTimer(23, 59, false, AlertDialog.BUTTON_POSITIVE);
        assertEquals(14, list.getChildCount());
        // 23 * 60 + 59 = 1439 minutes went to the same slot, and no row was added.
        assertEquals(23 * 60 + 59, timers(activity).get(slot).getMinutes());

        // The unit refuses that write and keeps 3:00: the list reads it again.
        UnitSettingsTest.refuseLastWrite(activity, slot,
                new AutostartScheduler(3, 0, false, true, false, false, false, false, false).getBytes());
        // Waits for the refusal to be handled and the slot to be read again.
        TestSupport.idle(1500);
        assertEquals("3:00", time(list, 0));
        assertEquals(14, list.getChildCount());
    }

    @Test
    public void coldAndHotRowsShareTheOneTemperatureByte() {
        MainActivity activity = openAutostart();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestSupport.idle(1500);
        View cold = activity.findViewById(R.id.scb_temperature_cold);
        View hot = activity.findViewById(R.id.scb_temperature_hot);
        assertTrue("the demo car starts below -20", UnitSettingsTest.checked(cold));
        assertFalse(UnitSettingsTest.checked(hot));

        // Checking the hot row writes its default 40 into the shared byte, and the cold row goes
        // off when the rows are read again.
        UnitSettingsTest.click(hot);
        TestSupport.idle(1500);
        assertEquals("the hot row's default", 40, unitValue(activity, R.integer.settings_AutostartTemperature)[0]);
        assertTrue(UnitSettingsTest.checked(hot));
        assertFalse("read again: the cold row is off", UnitSettingsTest.checked(cold));

        UnitSettingsTest.click(hot);
        TestSupport.idle(1500);
        // Unchecking keeps 40 but adds 0x80. The cast turns 168 into the signed byte -88, the form
        // in which the unit's byte compares.
        assertEquals("moved off the bar", (byte) (40 + 0x80), unitValue(activity, R.integer.settings_AutostartTemperature)[0]);
        assertFalse(UnitSettingsTest.checked(hot));
        assertFalse(UnitSettingsTest.checked(cold));

        // The tab fragments' manager is taken while the screen is shown, before another screen
        // goes over it and back.
        FragmentManager tabs = scheduler(activity).getFragmentManager();
        UnitSettingsTest.overAndBack(activity);
        for (Fragment tab : tabs.getFragments()) {
            // The scheduler tab keeps its rows in a field named listeners and the other tab in one
            // named views; once the view is made again, each row must be attached.
            UnitSettingsTest.rowsShown(tab, tab instanceof AutostartSchedulerFragment ? "listeners" : "views");
        }
    }

    /**
     * Starts with the demo car, connects it and opens autostart from the menu; 2000 ms lets the
     * screen read the timers.
     */
    private static MainActivity openAutostart() {
        MainActivity activity = TestSupport.startWithDemoCar();
        TestSupport.connectDefaultCar(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_autostart));
        TestSupport.idle(2000);
        return activity;
    }

    /** The unit's 14 timer slots by setting id, read through the car's connection. */
    private static SparseArray<AutostartScheduler> timers(MainActivity activity) {
        // Maps setting ids to decoded timers. A slot that does not answer within the 600 ms idle
        // is absent from the map.
        SparseArray<AutostartScheduler> timers = new SparseArray<>();
        short[] ids = new short[14];
        for (int i = 0; i < 14; i++) {
            ids[i] = (short) activity.getResources().getInteger(TIMER_SLOTS[i]);
        }
        // Subscribed before the request so that no reply is missed; replies for other ids are
        // ignored.
        Subscription s = UnitSettingsTest.car(activity).observeSettings()
                .subscribe(setting -> {
                    for (short id : ids) {
                        if (id == setting.getId()) timers.put(id, AutostartScheduler.getAutostartScheduler(setting.getValue()));
                    }
                });
        UnitSettingsTest.car(activity).requestSettings(ids);
        TestSupport.idle(600);
        // Unsubscribing keeps later setting traffic from changing the returned map.
        s.unsubscribe();
        return timers;
    }

    /**
     * SparseArray keeps its keys ascending, so this is the free slot with the lowest setting id.
     * The returned value is a setting id, not an index.
     */
    private static int firstFreeSlot(MainActivity activity) {
        SparseArray<AutostartScheduler> timers = timers(activity);
        for (int i = 0; i < timers.size(); i++) {
            if (timers.valueAt(i).isTimerDeleted()) return timers.keyAt(i);
        }
        throw new AssertionError("no free slot");
    }

    private static AutostartSchedulerFragment scheduler(MainActivity activity) {
        // The timers tab is a child fragment of the screen in the main container.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof AutostartSchedulerFragment) return (AutostartSchedulerFragment) f;
        }
        throw new AssertionError("no scheduler tab");
    }

    /**
     * Waits for the dialog to show, fills the time and the Monday box, presses the given button,
     * then waits for the write.
     */
    private static void setTimer(int hour, int minute, boolean monday, int button) {
        TestSupport.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tp_time);
        picker.setHour(hour);
        picker.setMinute(minute);
        ((CheckBox) dialog.findViewById(R.id.cb_day_1)).setChecked(monday);
        dialog.getButton(button).performClick();
        TestSupport.idle(600);
    }

    /**
     * The time text is the row's first child.
     */
    private static String time(ViewGroup list, int row) {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getText().toString();
    }
}
