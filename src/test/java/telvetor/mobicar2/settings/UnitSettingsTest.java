/*
 * Drives the settings hub and its screens on the demo car and checks each write against what the
 * unit then holds. The static helpers are shared with AutostartTest: they open the hub on a
 * connected car, act on a setting row through its ll_root and cb_setting, ask the unit for a value
 * through the car's connection, and make the unit reject a write. Private fields are reached by
 * name through ReflectionHelpers, so renaming dataStore, vehicleRepository, settingValues or a
 * screen's row list breaks these tests.
 */
package telvetor.mobicar2.settings;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.fragments.LightsIndicationFragment;
import telvetor.mobicar2.fragments.SecurityManagementFragment;
import telvetor.mobicar2.fragments.SensorsSensitivityFragment;
import telvetor.mobicar2.fragments.UserCommandsFragment;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsSpinner;
import telvetor.mobicar2.models.ble2.SettingResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** With the demo car: the settings hub, its screens, and the Settings* views' read / write / re-read. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {

    @Test
    public void hubOpensEachScreenAndSoundsAreReadWrittenAndReadAgain() {
        MainActivity activity = connectedCarSettings();
        // Hub rows and the screens they must show, paired by index.
        int[] rows = {R.id.tv_lights, R.id.tv_sensitivity, R.id.tv_security, R.id.tv_user_commands};
        Class<?>[] screens = {LightsIndicationFragment.class, SensorsSensitivityFragment.class,
                SecurityManagementFragment.class, UserCommandsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            open(activity, rows[i]);
            assertTrue(shown(activity).getClass().getName(), screens[i].isInstance(shown(activity)));
            // Only the lights and sensitivity screens are checked for rows made again; both keep
            // those rows in a field named valueViews.
            if (i < 2) {
                Fragment screen = shown(activity);
                overAndBack(activity);
                rowsShown(screen, "valueViews");
            }
            // Back returns to the hub before the next row is tapped.
            activity.onBackPressed();
            TestSupport.idle(300);
        }

        open(activity, R.id.tv_sounds);
        View sounds = activity.findViewById(R.id.scb_sounds_disable);
        // The row is enabled only once the value read on connecting has arrived.
        assertTrue("read on connect", sounds.isEnabled());
        assertFalse(checked(sounds));
        assertTrue("notify while sounds are on", activity.findViewById(R.id.scb_notify).isEnabled());
        // Notify is turned off at the click itself, before the write completes.
        click(sounds);
        assertFalse(activity.findViewById(R.id.scb_notify).isEnabled());
        TestSupport.idle(1000);
        // The unit now holds 1 for sounds disabled.
        assertEquals(1, unitValue(activity, R.integer.settings_SoundsDisable)[0]);

        activity.onBackPressed();
        TestSupport.idle(300);
        // Reopening reads the value from the unit again, so a checked box shows that the write was
        // kept.
        open(activity, R.id.tv_sounds);
        assertTrue("read back from the unit", checked(activity.findViewById(R.id.scb_sounds_disable)));
        assertFalse(activity.findViewById(R.id.scb_notify).isEnabled());
    }

    @Test
    public void aRefusedWriteIsReadAgainAndTheBoxShowsTheUnitsValue() {
        MainActivity activity = connectedCarSettings();
        open(activity, R.id.tv_sounds);
        View notify = activity.findViewById(R.id.scb_notify);
        click(notify);
        TestSupport.idle(1000);
        assertTrue(checked(notify));
        // The unit is made to keep 0 and report the write as failed; the box follows the value
        // read again.
        refuseLastWrite(activity, activity.getResources().getInteger(R.integer.settings_SoundsNoticesDisable), new byte[]{0});
        TestSupport.idle(1000);
        assertFalse(checked(notify));
        assertTrue(notify.isEnabled());
    }

    @Test
    public void securityRowsShareTheHandsfreeByteAndKeepPinAndTagThresholds() {
        MainActivity activity = connectedCarSettings();
        open(activity, R.id.tv_security);
        View autoArm = activity.findViewById(R.id.scb_auto_arm);
        View autoDisarm = activity.findViewById(R.id.scb_auto_disarm);
        // The arm threshold control starts disabled while auto-arm is off.
        assertFalse(activity.findViewById(R.id.rb_auto_arm).isEnabled());
        click(autoArm);
        TestSupport.idle(1000);
        click(autoDisarm);
        TestSupport.idle(1000);
        // Arm and disarm each set one bit of the same byte, and 3 has both bits.
        assertEquals("both bits of one byte", 3, unitValue(activity, R.integer.settings_HandsfreeMode)[0]);
        click(autoArm);
        TestSupport.idle(1000);
        // Unchecking arm clears its bit and leaves the disarm bit: 3 becomes 2.
        assertEquals(2, unitValue(activity, R.integer.settings_HandsfreeMode)[0]);
        click(autoArm);
        TestSupport.idle(1000);
        // Turning arm on again enables its threshold control.
        assertTrue(activity.findViewById(R.id.rb_auto_arm).isEnabled());

        // The arm threshold may not go above the disarm one: raising arm lifts disarm with it.
        BleConnection car = car(activity);
        int arm = ((telvetor.mobicar2.ble2.BaseBleConnection) car).getLocalProperties().getArmRSSIThreshold();
        // Three presses of plus raise the arm threshold.
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.ib_auto_arm_plus).performClick();
        TestSupport.idle(1500);
        telvetor.mobicar2.models.ble.PhoneLocalProperties kept =
                ((telvetor.mobicar2.ble2.BaseBleConnection) car).getLocalProperties();
        assertTrue(kept.getArmRSSIThreshold() > arm);
        assertTrue(kept.getDisarmRSSIThreshold() >= kept.getArmRSSIThreshold());
        // The thresholds are also saved with the vehicle in the database, read here through the
        // activity's private dataStore.
        VehicleDatabase database = ReflectionHelpers.getField(activity, "dataStore");
        telvetor.mobicar2.models.ble.PhoneLocalProperties stored = ((telvetor.mobicar2.ble2.BaseBleConnection)
                database.getVehicles().get(0).getDevice()).getLocalProperties();
        assertEquals(kept.getArmRSSIThreshold(), stored.getArmRSSIThreshold());
        assertEquals(kept.getDisarmRSSIThreshold(), stored.getDisarmRSSIThreshold());

        // The PIN row opens a dialog with the old PIN and the new PIN twice.
        activity.findViewById(R.id.tv_pin_code).performClick();
        TestSupport.idle(300);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_old_password)).setText("0");
        ((EditText) pin.findViewById(R.id.et_new_password)).setText("4321");
        ((EditText) pin.findViewById(R.id.et_new_password_copy)).setText("4321");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1000);
        byte[] written = unitValue(activity, R.integer.settings_DisarmEmergPinVal);
        // The PIN is two bytes, low byte first: 4321 is 0x10E1, so written[0] is 0xE1 and
        // written[1] is 0x10.
        assertEquals(4321, (written[0] & 0xFF) | (written[1] & 0xFF) << 8);
        assertEquals(activity.getString(R.string.pin_write_success_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensitivityShowsTheUnitsLevelsAndOnlyAUsersMoveWritesTheCoupledPair() {
        MainActivity activity = connectedCarSettings();
        int notify = activity.getResources().getInteger(R.integer.settings_ShockNotify);
        int alarm = activity.getResources().getInteger(R.integer.settings_ShockAlarm);
        // Writes 5 and 3 straight through the connection before the screen opens, so the screen
        // has only the unit's values to show.
        car(activity).writeSetting(new Setting(notify, new byte[]{5}));
        car(activity).writeSetting(new Setting(alarm, new byte[]{3}));
        TestSupport.idle(500);
        open(activity, R.id.tv_sensitivity);
        TestSupport.idle(1000);
        // Opening the screen leaves the unit's values as they were and shows them as subtitles.
        assertEquals(5, unitValue(activity, R.integer.settings_ShockNotify)[0]);
        assertEquals(3, unitValue(activity, R.integer.settings_ShockAlarm)[0]);
        assertEquals("5", ((TextView) activity.findViewById(R.id.tv_shock_notify_subtitle)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_shock_alarm_subtitle)).getText().toString());

        // The user taps the alarm bar's far end: alarm goes to 8 and lifts notify with it.
        SettingsBleRangeBar alarmBar = activity.findViewById(R.id.rangebar_shock_alarm);
        // Laying out the window gives the bar a width; without it x would be -1.
        TestSupport.layout(activity.getWindow().getDecorView());
        // x is one pixel inside the bar's right end, and a down and an up at the same point act as
        // a tap.
        float x = alarmBar.getWidth() - 1;
        alarmBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        alarmBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        TestSupport.idle(1500);
        // Both settings are now 8: notify was lifted to match alarm.
        assertEquals(8, unitValue(activity, R.integer.settings_ShockNotify)[0]);
        assertEquals(8, unitValue(activity, R.integer.settings_ShockAlarm)[0]);
    }

    @Test
    public void theChosenHotCommandIsKeptInTheDatabase() {
        MainActivity activity = connectedCarSettings();
        open(activity, R.id.tv_user_commands);
        SettingsSpinner hot = activity.findViewById(R.id.spn_hot_command);
        // Kept to show that the pick changes the value.
        String before = hot.getDefaultValue();
        hot.findViewById(R.id.ll_root).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 2 in the choice dialog.
        choice.getListView().performItemClick(null, 2, 2);
        TestSupport.idle(500);
        assertNotEquals(before, hot.getDefaultValue());
        String subtitle = ((TextView) hot.findViewById(R.id.tv_subtitle)).getText().toString();
        VehicleDatabase database = ReflectionHelpers.getField(activity, "dataStore");
        DeviceManager cars = ReflectionHelpers.getField(activity, "vehicleRepository");
        // The database keeps the default hot command per car id, as the number the spinner holds.
        assertEquals(Integer.parseInt(hot.getDefaultValue()),
                database.getHotCommands(cars.getDefaultDevice().getCarId()).getDefaultHotCommand());

        activity.onBackPressed();
        TestSupport.idle(300);
        open(activity, R.id.tv_user_commands);
        hot = activity.findViewById(R.id.spn_hot_command);
        // After reopening, the subtitle must be the same as before, which shows the choice was
        // kept.
        assertEquals(subtitle, ((TextView) hot.findViewById(R.id.tv_subtitle)).getText().toString());
    }

    /**
     * Opens the hub on a connected demo car; every test here starts from it.
     */
    static MainActivity connectedCarSettings() {
        MainActivity activity = TestSupport.startWithDemoCar();
        TestSupport.connectDefaultCar(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        TestSupport.idle(500);
        return activity;
    }

    /**
     * 1500 ms lets the opened screen read its settings from the unit.
     */
    static void open(MainActivity activity, int row) {
        activity.findViewById(row).performClick();
        TestSupport.idle(1500);
    }

    /** Another screen over the shown one, then back: the shown one's view is made again. */
    static void overAndBack(MainActivity activity) {
        // The security settings are shown over the current screen, and Back returns to it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_app_security));
        TestSupport.idle(300);
        activity.onBackPressed();
        TestSupport.idle(1500);
    }

    /** Each control in a screen's list of rows is one now on screen. */
    static void rowsShown(Fragment screen, String rows) {
        // The list is the private field named by rows, and its entries are cast to View.
        for (Object row : ReflectionHelpers.<java.util.List<?>>getField(screen, rows)) {
            assertTrue(screen.getClass().getSimpleName(), ((View) row).isAttachedToWindow());
        }
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static void click(View settingRow) {
        settingRow.findViewById(R.id.ll_root).performClick();
    }

    static boolean checked(View settingRow) {
        return ((CheckBox) settingRow.findViewById(R.id.cb_setting)).isChecked();
    }

    /**
     * The connection of the default car, reached through the activity's private vehicleRepository.
     */
    static BleConnection car(MainActivity activity) {
        DeviceManager cars = ReflectionHelpers.getField(activity, "vehicleRepository");
        return cars.getDefaultDevice().getDevice();
    }

    /** What the unit holds for a setting, read through the car's connection as the screens read it. */
    static byte[] unitValue(MainActivity activity, int settingRes) {
        int id = activity.getResources().getInteger(settingRes);
        AtomicReference<byte[]> value = new AtomicReference<>();
        // Only replies with this id are kept; if several arrive, the last one wins.
        Subscription s = car(activity).observeSettings().filter(setting -> setting.getId() == id)
                .subscribe(setting -> value.set(setting.getValue()));
        // The id is cast to short, the type the connection takes for a setting id.
        car(activity).requestSetting((short) id);
        TestSupport.idle(600);
        s.unsubscribe();
        // Null if the unit did not answer within 600 ms.
        return value.get();
    }

    /** The demo car refuses the last write of a setting: it keeps its old value and reports the write as failed. */
    static void refuseLastWrite(MainActivity activity, int id, byte[] oldValue) {
        BleConnection car = car(activity);
        // The connection's private value array is changed first, so the read that follows the
        // failure finds the old value.
        SparseArray<byte[]> values = ReflectionHelpers.getField(car, "settingValues");
        values.put(id, oldValue);
        // emit is found on BleConnection and invoked by reflection, so the result reaches
        // subscribers the same way the unit's own reports do.
        ReflectionHelpers.callInstanceMethod(BleConnection.class, car, "emit",
                ClassParameter.from(Object.class, new SettingResult(id, 1)));
    }
}
