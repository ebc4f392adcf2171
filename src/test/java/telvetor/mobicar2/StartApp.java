package telvetor.mobicar2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.DispatchActivity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; kept out of the normal run): starts the app in Robolectric, its host, as a phone
 * does. Robolectric creates App from the manifest; the launcher (DispatchActivity) is started and every screen it
 * routes to is followed. With no car, the add-car screen's Help links the demo car, which opens the main screen.
 * With -Dunit=standin the alarm unit's stand-in is there instead: the add-car screen scans, links and saves it, and
 * the main screen's link state connects it. The screen reached is drawn into target/screen.png (its path is printed).
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dunit=standin]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean standIn = "standin".equals(System.getProperty("unit"));
        if (standIn) {
            AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:01", 2, 1234567L);
        }
        Activity screen = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        for (int hop = 0; hop < 5; hop++) {
            TestSupport.idle(500);
            if (screen instanceof DeviceAdd2Activity && standIn) {
                screen.findViewById(R.id.btn_next).performClick();
                TestSupport.idle(3000);
                screen.findViewById(R.id.btn_next).performClick();
                TestSupport.idle(5000);
            } else if (screen instanceof DeviceAdd2Activity && screen.findViewById(R.id.btn_help).isEnabled()) {
                screen.findViewById(R.id.btn_help).performClick();
                TestSupport.idle(1500);
            }
            Intent next = nextScreen(app);
            if (next == null) break;
            System.out.println("Started: " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        if (standIn && screen instanceof MainActivity) {
            TestSupport.connectDefaultCar((MainActivity) screen);
        }
        TestSupport.idle(3000);

        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // target/, the build folder: test-classes' parent
        File classes = new File(ClassLoader.getSystemResource("telvetor/mobicar2/StartApp.class").toURI());
        File out = new File(classes.getParentFile().getParentFile().getParentFile().getParentFile(), "screen.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + out.getAbsolutePath());
    }

    /** The next activity started, skipping the system's (permission requests). */
    private static Intent nextScreen(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
        }
        return null;
    }
}
