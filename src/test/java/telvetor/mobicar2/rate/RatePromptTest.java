package telvetor.mobicar2.rate;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.library.dialog.RateDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen asks for a rating after more than 10 launches over 3 days; "later" and "never" are kept. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Starts the main screen again (the one before is closed) and tells whether the rate dialog shows. */
    private boolean launch() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestSupport.idle(50);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateDialog && ((RateDialog) f).getDialog().isShowing()) return true;
        }
        return false;
    }

    /**
     * Days pass and the main screen has been opened this many times: the stored prompt time moves back and the
     * stored launch count is set (the host's clock is real), so that only the launches around the limits are made.
     */
    private void later(int days, int launches) {
        SharedPreferences preferences = RateDialog.getPreferences(app);
        long since = preferences.getLong("rate_it_dialog_last_prompt", System.currentTimeMillis());
        SharedPreferences.Editor editor = preferences.edit().putLong("rate_it_dialog_last_prompt", since - days * 86400000L);
        if (launches >= 0) editor.putInt("rate_it_dialog_launches", launches);
        editor.commit();
    }

    private void press(int which) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateDialog) {
                ((android.support.v7.app.AlertDialog) ((RateDialog) f).getDialog()).getButton(which).performClick();
            }
        }
        TestSupport.idle(50);
    }

    @Test
    public void showsAfterEnoughLaunchesAndDaysAndKeepsLaterNeverAndRate() {
        TestSupport.startWithDemoCar(); // launch 1
        later(0, 9);
        assertFalse(launch()); // the 10th launch
        assertFalse(launch()); // the 11th, within a day
        later(4, -1);
        assertTrue(launch());
        press(DialogInterface.BUTTON_NEUTRAL); // later: asked again after the next launches and days

        later(4, 10);
        assertTrue(launch());
        press(DialogInterface.BUTTON_NEGATIVE); // never

        later(4, 10);
        assertFalse(launch());

        // rate, on a device with no app for store links: no crash, and no more prompts
        RateDialog.getPreferences(app).edit().remove("rate_it_dialog_disabled").commit();
        later(4, 10);
        assertTrue(launch());
        shadowOf(app).checkActivities(true);
        press(DialogInterface.BUTTON_POSITIVE);
        later(4, 10);
        assertFalse(launch());
    }
}
