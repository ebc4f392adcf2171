/*
 * Runs the demo car's firmware update from the main screen's menu against a local firmware server
 * that serves images from a temporary folder. The car is armed and its engine started first. The
 * test then checks for updates, downloads and sends the newest image for this system, stops it
 * midway, restarts it to completion and tries to flash. Flashing is refused while the engine runs
 * and again while the car is armed, and goes through only after stop and disarm.
 */
package telvetor.mobicar2.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.services.M2Service;
import telvetor.mobicar2.standin.FirmwareImage;
import telvetor.mobicar2.standin.FirmwareServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update of the demo car from the main screen's menu, with the firmware server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FirmwareServerStandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void newestFirmwareIsFoundSentWithProgressStoppedAndFlashedOnlyWithTheEngineOffAndDisarmed() throws Exception {
        File images = folder.newFolder();
        // Two builds for the app's system and a newer one under another system name; only build
        // 800 may be offered, with both of its system's notes listed newest first.
        FirmwareImage.write(images, "mobicar2", "fw-700.bin", FirmwareImage.sample(3, 700, "Older build", 500));
        FirmwareImage.write(images, "mobicar2", "fw-800.bin", FirmwareImage.sample(3, 800, "Faster start", 1000));
        FirmwareImage.write(images, "mobicarb", "fw-900.bin", FirmwareImage.sample(3, 900, "Other system", 500));
        server = FirmwareServerStandIn.start(images);
        server.useForApp();
        MainActivity main = TestSupport.startWithDemoCar();
        Robolectric.buildService(M2Service.class).create();
        TestSupport.connectDefaultCar(main);
        // Robolectric's shadow media player fails on a data source it has no media info for; this
        // provider answers for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Arming and starting the engine here set up both refusals checked at the end.
        main.findViewById(R.id.ib_arm).performClick();
        TestSupport.idle(1000);
        main.findViewById(R.id.ib_start).performClick();
        TestSupport.idle(1000);

        View screen = openUpdate(main);
        assertEquals("Unit firmware: 00.00.2000 - rev.0", text(screen, R.id.tv_about));
        // The first click checks the server, and its first request asks for the firmware list.
        screen.findViewById(R.id.tv_btn_action).performClick();
        TestSupport.idle(1500);
        assertTrue(server.requests().get(0).startsWith("GET /confmobicar/firmw/full_dump?sk="));
        assertEquals("Faster start\n\nOlder build", text(screen, R.id.tv_description));
        assertTrue(text(screen, R.id.tv_about).contains("800"));

        screen.findViewById(R.id.tv_btn_action).performClick(); // download, then send it to the unit
        TestSupport.idle(3000);
        assertTrue(server.requests().get(1).contains("fw-800.bin"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_progress).getVisibility());
        // Strictly between 0 and 100: after three seconds the transfer is under way but not
        // finished.
        int progress = ((ProgressBar) screen.findViewById(R.id.pb_progress)).getProgress();
        assertTrue(progress > 0 && progress < 100);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(1 + 5000);
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // While a transfer runs, the action button stops it and its label returns to check.
        screen.findViewById(R.id.tv_btn_action).performClick(); // stop
        TestSupport.idle(300);
        assertEquals(main.getString(R.string.fragment_device_update_btn_check_title), text(screen, R.id.tv_btn_action));
        screen.findViewById(R.id.tv_btn_action).performClick();
        TestSupport.idle(1500);
        // Check again, then download and send the whole image; 28 seconds of idling leaves time
        // for every block before the button offers flashing.
        screen.findViewById(R.id.tv_btn_action).performClick();
        TestSupport.idle(28000);
        assertEquals(main.getString(R.string.fragment_device_update_btn_flash_title), text(screen, R.id.tv_btn_action));

        screen.findViewById(R.id.tv_btn_action).performClick();
        // Refused with the engine-running toast, since the engine started earlier still runs.
        assertEquals(main.getString(R.string.fragment_device_update_engine_run_text), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        TestSupport.idle(300);
        main.findViewById(R.id.ib_stop).performClick();
        TestSupport.idle(1000);
        screen = openUpdate(main);
        screen.findViewById(R.id.tv_btn_action).performClick();
        // With the engine off the car is still armed, so the arm toast comes instead.
        assertEquals(main.getString(R.string.fragment_device_update_arm_text), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        TestSupport.idle(300);
        main.findViewById(R.id.ib_disarm).performClick();
        TestSupport.idle(1000);
        screen = openUpdate(main);
        screen.findViewById(R.id.tv_btn_action).performClick();
        TestSupport.idle(300);
        assertEquals(main.getString(R.string.fragment_device_update_btn_check_title), text(screen, R.id.tv_btn_action));
    }

    /**
     * Opens the update screen through its menu item, idles half a second for the fragment
     * transaction, and returns the view of the fragment in the main container.
     */
    private static View openUpdate(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_update);
        TestSupport.idle(500);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
