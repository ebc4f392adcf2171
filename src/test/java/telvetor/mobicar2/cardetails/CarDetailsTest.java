/*
 * Edits the demo car through the main screen's settings: its name and number through text dialogs,
 * and its picture through a chooser result. It then checks that all three survive in
 * VehicleDatabase and in a new MainActivity. The same car then has its picture and itself deleted
 * through confirmation dialogs. Deleting the only car sends the app to the add-car screen. The
 * static helpers open the settings, answer text dialogs and confirm dialogs, each idling so that
 * the background work and the UI updates land before the next step.
 */
package telvetor.mobicar2.cardetails;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.images.DeviceImageCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car's name, registration number and picture are kept in the database; the car can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class CarDetailsTest {

    @Test
    public void renamedNumberedPicturedCarShowsAfterRestartAndCanBeDeleted() throws Exception {
        // startWithDemoCar leaves exactly one car, the demo car, saved.
        MainActivity activity = TestSupport.startWithDemoCar();
        openSettings(activity);
        activity.findViewById(R.id.ll_vehicle_name).performClick();
        answer("Family car");
        activity.findViewById(R.id.ll_vehicle_number).performClick();
        answer("A 123 BC");

        // Both permissions are granted first; the picture button needs them before it offers the
        // chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.ib_picture).performClick();
        // The button starts the chooser for a result, and that same intent has to be passed back
        // through receiveResult.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40×30 PNG file, so that the picked picture can be decoded and stored.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's answer points to the file through a file URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.idle(1000);

        // The app restarts: a new main screen over the same database.
        List<DeviceImageCache> stored = ((VehicleDatabase) ReflectionHelpers.getField(activity, "dataStore")).getVehicles();
        assertEquals(1, stored.size());
        assertEquals("Family car", stored.get(0).getName());
        assertEquals("A 123 BC", stored.get(0).getNumber());
        // Finishing the first screen and building a new one without an intent stands for a restart
        // over the same database.
        activity.finish();
        // The new screen's settings show the name, the number and the picture restored from
        // storage.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(500);
        openSettings(restarted);
        assertEquals("Family car", ((TextView) restarted.findViewById(R.id.tv_vehicle_name)).getText().toString());
        assertEquals("A 123 BC", ((TextView) restarted.findViewById(R.id.tv_vehicle_number)).getText().toString());
        ImageView pictureView = restarted.findViewById(R.id.iv_picture);
        assertNotNull(((BitmapDrawable) pictureView.getDrawable()).getBitmap());

        restarted.findViewById(R.id.ib_picture_delete).performClick();
        confirm();
        TestSupport.idle(500);
        // Loading the image for the first stored car now gives null, so the deletion removed the
        // stored picture.
        assertNull(stored.get(0).loadImage(restarted));

        restarted.findViewById(R.id.tv_vehicle_delete).performClick();
        confirm();
        TestSupport.idle(500);
        // With its only car deleted, the database has no vehicles and the screen routes to the
        // add-car screen.
        assertTrue(((VehicleDatabase) ReflectionHelpers.getField(restarted, "dataStore")).getVehicles().isEmpty());
        assertEquals(DeviceAdd2Activity.class.getName(),
                shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Selecting the menu item directly opens the settings without a real menu.
     */
    private static void openSettings(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        TestSupport.idle(1000);
    }

    /**
     * Types into the focused field of the newest dialog and presses its positive button; the first
     * idle lets the dialog appear.
     */
    private static void answer(String text) {
        TestSupport.idle(300);
        // The newest dialog is the one just opened by the click before this call.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(500);
    }

    /**
     * Presses the positive button of the newest dialog, after idling so that it is shown.
     */
    private static void confirm() {
        TestSupport.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(300);
    }
}
