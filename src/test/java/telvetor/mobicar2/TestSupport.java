package telvetor.mobicar2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.DispatchActivity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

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

    /** From the add-car screen the launcher opens: scans, links the one unit found and returns the screen it opens. */
    public static Intent addFoundUnit() {
        DeviceAdd2Activity adding = Robolectric.buildActivity(DeviceAdd2Activity.class, launch()).setup().get();
        adding.findViewById(R.id.btn_next).performClick();
        TextView state = adding.findViewById(R.id.tv_state);
        AlarmUnitStandIn.runUntil(() -> state.getText().toString()
                .equals(adding.getString(R.string.activity_device_add_ready_to_link_text)), 10000);
        adding.findViewById(R.id.btn_next).performClick();
        AlarmUnitStandIn.runUntil(() -> shadowOf(adding).peekNextStartedActivity() != null, 15000);
        return shadowOf(adding).getNextStartedActivity();
    }

    /** The app's cars (its DeviceManager, as its views are injected with it). */
    public static DeviceManager cars() {
        return ReflectionHelpers.getField(new BtStateView(RuntimeEnvironment.getApplication()), "vehicleRepository");
    }

    /** Saves the (bonded) stand-in unit as the default car, a BLE client with auto-connect on, as if added earlier. */
    public static DeviceImageCache saveStandInCar(AlarmUnitStandIn unit) {
        // The app's cars first, as its launcher does: they open (create) the database before the link below, once up,
        // opens it on a BLE thread through the connection's own helper (BleConnection.setState, getFlashBytesSent).
        DeviceManager cars = cars();
        unit.bond();
        BleDeviceConnection link = new BleDeviceConnection(RuntimeEnvironment.getApplication(), 3, unit.address());
        link.pause();
        DeviceImageCache car = cars.saveDevice(new DeviceImageCache(0, 7005L, "Stand-in", null, 0, link));
        cars.setDefaultDeviceId(car.getId());
        return car;
    }

    /**
     * Long-presses the link state in the main screen's toolbar, which toggles auto-connect, and waits: it links the demo
     * car, but drops the link of a car saveStandInCar saved (auto-connect already on; that one connects by itself).
     */
    public static void connectDefaultCar(MainActivity activity) {
        btStateView(activity.getWindow().getDecorView()).findViewById(telvetor.mobicar2.library.R.id.fl_root).performLongClick();
        idle(2500);
    }

    /** The link state view in this view tree, or null. */
    public static BtStateView btStateView(View view) {
        if (view instanceof BtStateView) return (BtStateView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BtStateView found = btStateView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the shown text views in this view tree, one a line. */
    public static String shownText(View view) {
        if (view instanceof TextView) return view.isShown() ? ((TextView) view).getText() + "\n" : "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The app's car rows, read straight from its database file. */
    public static Cursor carRows() {
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mobicar.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY).query("vehicle", null, null, null, null, null, "_id");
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
