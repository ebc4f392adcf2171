/*
 * Drives the PIN lock through the app's screens in Robolectric and checks what lands in the
 * default shared preferences. The helpers fill and confirm the PIN screen, open the PIN screen
 * named by the next started intent and drain the record of started activities. wait() moves the
 * stored last-seen time back, so the pause delay can pass without sleeping. Both tests start from
 * the demo car. The first walks one ordered scenario in which the stored PIN carries from step to
 * step, so its later steps depend on the earlier ones.
 */
package telvetor.mobicar2.security;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.activities.PinCodeActivity;
import telvetor.mobicar2.fragments.SettingsSecurityFragment;
import telvetor.mobicar2.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's PIN is set and changed from the security settings and asked for on start and after a pause;
 * no lock without a PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Types the digits into the PIN field and presses OK: the same two steps serve for setting,
     * confirming and checking a PIN.
     */
    private static void enter(PinCodeActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.et_pin_code)).setText(pin);
        screen.findViewById(R.id.btn_pin_ok).performClick();
    }

    /**
     * The screen reports a refused entry as the field's error, so the tests compare that error
     * with the string resource.
     */
    private static CharSequence error(PinCodeActivity screen) {
        return ((EditText) screen.findViewById(R.id.et_pin_code)).getError();
    }

    /**
     * Fails at once if the intent is for another screen, then builds and sets up that PIN screen
     * from it and lets queued work run for 100 ms.
     */
    private static PinCodeActivity open(Intent intent) {
        assertEquals(PinCodeActivity.class.getName(), intent.getComponent().getClassName());
        PinCodeActivity screen = Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
        TestSupport.idle(100);
        return screen;
    }

    @Test
    public void pinIsSetAndChangedFromTheSecuritySettings() {
        MainActivity main = TestSupport.startWithDemoCar();
        // Opens the security settings through the menu item, as a tap in the toolbar would.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_app_security));
        TestSupport.idle(100);
        RecyclerView rows = ((SettingsSecurityFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_container)).getListView();
        // Lays out the list so that its rows exist as children; the clicks below use row 0 as the
        // on-start check and row 1 as the change-PIN row.
        TestSupport.layout(rows);

        rows.getChildAt(1).performClick(); // "change PIN" with none yet: a new one is set
        PinCodeActivity setting = open(shadowOf(main).getNextStartedActivity());
        // Two digits are refused as too short.
        enter(setting, "12");
        assertEquals(app.getString(R.string.activity_pin_code_short_error), error(setting).toString());
        // A leading zero is refused when the PIN is first set.
        enter(setting, "0852");
        assertEquals(app.getString(R.string.activity_pin_code_leading_zero_error), error(setting).toString());
        // The PIN is typed twice: the second entry confirms it, after which the screen finishes
        // and the PIN is stored.
        enter(setting, "1234");
        enter(setting, "1234");
        assertTrue(setting.isFinishing());
        assertEquals("1234", AppUtils.getPinCode(app));
        rows.getChildAt(0).performClick(); // "check PIN on start" on: the PIN is kept
        TestSupport.idle(100);
        assertFalse(started(PinCodeActivity.class));
        assertEquals("1234", AppUtils.getPinCode(app));

        rows.getChildAt(1).performClick(); // change the PIN
        PinCodeActivity changing = open(shadowOf(main).getNextStartedActivity());
        // The change form is a dialog fragment tagged "pin_code" inside the PIN screen, and
        // changePin fills its fields.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) changing.getSupportFragmentManager()
                .findFragmentByTag("pin_code")).getDialog();
        // The old PIN does not match the stored 1234, so the error goes on the old-PIN field and
        // nothing changes.
        changePin(dialog, "1111", "5678");
        assertEquals(app.getString(R.string.dialog_pin_error_reenter_pin),
                ((EditText) dialog.findViewById(R.id.et_old_password)).getError().toString());
        // With the old PIN right, three digits are still refused, this time on the new-PIN field.
        changePin(dialog, "1234", "567");
        assertEquals(app.getString(R.string.dialog_pin_error_invalid_pin),
                ((EditText) dialog.findViewById(R.id.et_new_password)).getError().toString());
        assertEquals("1234", AppUtils.getPinCode(app));
        changePin(dialog, "1234", "12345678901"); // more than an int holds
        assertEquals("1234", AppUtils.getPinCode(app));
        // Unlike the first setting, the change dialog takes "0456" and stores it as 456, without
        // the zero; the screen then finishes.
        changePin(dialog, "1234", "0456");
        assertEquals("456", AppUtils.getPinCode(app));
        assertTrue(changing.isFinishing());
        // Thirty-one seconds is past the 30 s pause delay, so the next launch asks for the PIN,
        // and "0456", zero included, still opens the main screen.
        wait(31);
        PinCodeActivity start = open(TestSupport.launch());
        enter(start, "0456");
        assertTrue(started(MainActivity.class));

        rows.getChildAt(0).performClick(); // off: the PIN goes
        TestSupport.idle(100);
        // Turning the check off removes the stored PIN rather than keeping it.
        assertNull(AppUtils.getPinCode(app));
        rows.getChildAt(0).performClick(); // on again: a new PIN is asked for
        TestSupport.idle(100);
        assertTrue(started(PinCodeActivity.class));
        // That screen is left with Home: with no PIN stored, a start reaches the app and asks for none.
        wait(31);
        // The launch intent now goes straight to the main screen, and a freshly set-up main screen
        // starts no PIN screen.
        assertEquals(MainActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(started(PinCodeActivity.class));
    }

    /**
     * Fills the old PIN, fills the new one twice, presses OK and waits 100 ms. After an error the
     * same dialog is filled again, so the fields are overwritten each time.
     */
    private static void changePin(AlertDialog dialog, String old, String pin) {
        ((EditText) dialog.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_new_password)).setText(pin);
        ((EditText) dialog.findViewById(R.id.et_new_password_copy)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
    }

    @Test
    public void pinScreenComesOnStartAndAfterThePauseDelayAndRefusesAWrongPin() {
        TestSupport.startWithDemoCar();
        // Stores PIN 1234 and turns the check on directly in the preferences; commit() writes at
        // once, so the launch below sees both values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_pin_code), "1234")
                .putBoolean(app.getString(R.string.pref_check_pin_code_on_start), true).commit();
        PinCodeActivity screen = open(TestSupport.launch());
        // A wrong PIN leaves the screen open with an error and starts nothing.
        enter(screen, "1111");
        assertEquals(app.getString(R.string.activity_pin_code_wrong_error), error(screen).toString());
        assertFalse(screen.isFinishing());
        assertFalse(started(MainActivity.class));
        enter(screen, "1234");
        assertTrue(started(MainActivity.class));

        // The pause rules are checked on this main screen; its controller drives pause, stop,
        // restart and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(100);
        assertFalse(started(PinCodeActivity.class)); // not asked again at once
        main.pause().stop();
        // Ten seconds back is still within the delay, so resuming asks for nothing.
        wait(10);
        main.restart().resume();
        assertFalse(started(PinCodeActivity.class)); // back within the pause delay (30 s)
        main.pause().stop();
        // Thirty-one seconds is past the delay, so resuming starts the PIN screen.
        wait(31);
        main.restart().resume();
        assertTrue(started(PinCodeActivity.class));
    }

    /** The phone is put away for a while: the time the app was last seen moves back (the host's clock is real). */
    private void wait(int seconds) {
        String key = app.getString(R.string.pref_last_app_visible_time);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Works in milliseconds: wait(31) subtracts 31000 from the stored time, or from 0 when
        // none is stored. The 1000L keeps the product in long arithmetic.
        preferences.edit().putLong(key, preferences.getLong(key, 0) - seconds * 1000L).commit();
    }

    /**
     * Drains every intent the application recorded as started and reports whether any of them
     * named the given screen. Because the record is emptied, the next call sees only later starts.
     * An intent without a component counts as no match.
     */
    private boolean started(Class<?> screen) {
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started |= screen.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName());
        }
        return started;
    }
}
