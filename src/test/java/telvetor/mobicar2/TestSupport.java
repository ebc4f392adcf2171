package telvetor.mobicar2;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.DispatchActivity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.library.images.DeviceManager;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: running the main looper while background work lands, and the way to a started app. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Lets background threads post their results and runs the main looper, for about the given time. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the launcher and returns the intent of the screen it routes to. */
    public static Intent launch() {
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        idle(200);
        return shadowOf(dispatch).getNextStartedActivity();
    }

    /** Starts the app with no car, links the demo car with the add-car screen's Help, and opens the main screen. */
    public static MainActivity startWithDemoCar() {
        Intent add = launch();
        DeviceAdd2Activity adding = Robolectric.buildActivity(DeviceAdd2Activity.class, add).setup().get();
        adding.findViewById(R.id.btn_help).performClick();
        idle(1500);
        Intent main = shadowOf(adding).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle(500);
        return activity;
    }

    /** Turns the default car's auto-connect on (nothing on screen offers it yet: BtStateView is shown nowhere) and
     * waits for the link. */
    public static void connectDefaultCar(MainActivity activity) {
        DeviceManager cars = ReflectionHelpers.getField(activity, "vehicleRepository");
        cars.getDefaultDevice().getDevice().pause();
        idle(2500);
    }

    /** Lays a view out on a phone-sized screen, so that a list binds its rows. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the shown dialog fragment with this tag. */
    public static void pressDialogButton(FragmentManager fragments, String tag, int which) {
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle(100);
    }
}
