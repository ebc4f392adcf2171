/*
 * Checks a fresh start. The application, once created, provides its component and has already
 * started M2Service, and that service posts a foreground notification carrying the working text
 * once it runs. The launcher then routes to the add-car screen while no car is saved. Once
 * startWithDemoCar has linked the demo car, the launcher opens the main screen, which shows its
 * dashboard fragment and the demo car's title.
 */
package telvetor.mobicar2;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.fragments.DashboardFragment;
import telvetor.mobicar2.services.M2Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from the launcher, with its service in the foreground, to the add-car or main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutCarTheLauncherOpensTheAddCarScreenAndTheServiceRunsInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(App.getAppComponent());
        // Nothing in the test starts the service, so its intent is already queued by the time the
        // application exists.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(M2Service.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service, so the test builds it from that same intent
        // and delivers one start command. Only after that is there a foreground notification to
        // read.
        M2Service service = Robolectric.buildService(M2Service.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.ble_notification_mobicar_working_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The launch comes last, after the service checks, with still no car saved, so it routes
        // to the add-car screen.
        assertEquals(DeviceAdd2Activity.class.getName(), TestSupport.launch().getComponent().getClassName());
    }

    @Test
    public void withTheDemoCarTheLauncherOpensTheMainScreenOnItsDashboard() {
        MainActivity main = TestSupport.startWithDemoCar();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DashboardFragment);
        assertEquals(main.getString(R.string.template_text_car_with_mobicar_2_dummy), main.getSupportActionBar().getTitle());

        // The demo car is now saved, so a second launch skips the add-car screen and opens the
        // main screen.
        assertEquals(MainActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
    }
}
