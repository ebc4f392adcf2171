/*
 * Bootstraps the process: onCreate sets up crash reporting, file logging and BLE log routing,
 * builds the dependency graph into a static field read through getAppComponent, getComponent and
 * getInjector, installs a crash handler, then starts M2Service. Activity lifecycle callbacks drive
 * a pin lock: most pauses record a timestamp, and most resumes ask AppUtils whether
 * PinCodeActivity must be shown. The crash handler reads defaultHandler, which onCreate captures
 * before replacing it, so the earlier handler still runs before the process exits.
 */
package telvetor.mobicar2.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import io.fabric.sdk.android.Fabric;
import telvetor.mobicar2.activities.DispatchActivity;
import telvetor.mobicar2.activities.PinCodeActivity;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.j.ViewInjector;
import telvetor.mobicar2.services.M2Service;
import telvetor.mobicar2.utils.AppUtils;
import timber.log.Timber;

public class App extends Application implements Application.ActivityLifecycleCallbacks, InjectorProvider {

    /**
     * Static so code without an App reference can reach the graph; it is null until onCreate has
     * run buildComponent.
     */
    private static AppComponent component;

    private Thread.UncaughtExceptionHandler defaultHandler;

    // Schedules the service to be started again, then passes the crash on and exits.
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            PendingIntent mAlarmIntent;
            Context context = getApplicationContext();
            Intent launchIntent = new Intent(context, M2Service.class);
            // Request code 1001 with FLAG_ONE_SHOT: the pending intent can be sent only once. From
            // Android O the service is started in the foreground, as in onCreate.
            mAlarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    PendingIntent.getForegroundService(context, 1001, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getService(context, 1001, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000L, mAlarmIntent);

            // Runs the earlier handler first, then exits with status 2 if that handler returns, so
            // the process does not keep running after the crash.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }

            System.exit(2);
        }
    };


    public static AppComponent getAppComponent() {
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Planted before RxBleLog is routed to Timber, so library messages end up in the
        // FileLogger.
        Timber.plant(new FileLogger(getApplicationContext()));

        RxBleLog.setLogger((level, tag, message) -> {
            Timber.tag(tag).log(level, message);
        });

        // Only ERROR-level messages from the BLE library reach the logger set above.
        RxBleClient.setLogLevel(RxBleLog.ERROR);

        registerActivityLifecycleCallbacks(this);

        // Built before M2Service is started; the service is one of this component's injection
        // targets.
        component = buildComponent();

        // Read before installing crashHandler; read afterwards, it would return crashHandler
        // itself and the handler would call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        Intent intent = new Intent(this, M2Service.class);

        // From Android O a background app may not start a plain service, so the foreground variant
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Skips the pin screen itself and DispatchActivity; otherwise the launched PinCodeActivity
        // would launch itself again on resume, looping while the check stays true.
        String name = activity.getClass().getName();
        if (name.equals(PinCodeActivity.class.getName())) return;
        if (name.equals(DispatchActivity.class.getName())) return;

        // Ask for the pin code again when coming back to the app
        if (AppUtils.isPinCheckRequired(this)) {
            Intent mIntent = new Intent(this, PinCodeActivity.class);
            // NEW_TASK is required when starting from the Application context; with CLEAR_TASK,
            // the activities already in the task are removed, so Back cannot skip the pin screen.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String name = activity.getClass().getName();
        if (name.equals(DispatchActivity.class.getName())) return;
        // Every other activity stores the current time in milliseconds when paused;
        // PinCodeActivity does so only when its intent carries extra_pin_code.
        if (name.equals(PinCodeActivity.class.getName()) && !activity.getIntent().hasExtra("extra_pin_code")) return;

        AppUtils.saveLastVisibleTime(this, System.currentTimeMillis());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Protected so a subclass can supply another component; onCreate calls it once.
     */
    protected AppComponent buildComponent() {
        return DaggerAppComponent.builder().appModule(new AppModule(this)).build();
    }

    public AppComponent getComponent() {
        return component;
    }

    /**
     * Returns the same instance as getComponent, since AppComponent extends ViewInjector.
     */
    @Override
    public ViewInjector getInjector() {
        return component;
    }

}
