/*
 * Runs the background service under Robolectric with one saved car and watches its effects through
 * the notification and alarm shadows and its vehicle database. Before each test the service is
 * started and the car is saved into its registry. The tests then send system broadcasts, post
 * firmware progress on the service's event bus, or call its crash and task-removal paths.
 * Notification ids tie the checks together: id 9999 carries the status message, and the car's id
 * plus 5000 carries that car's firmware progress.
 */
package telvetor.mobicar2.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.models.UpdateProgress.UpdateState;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The background service follows Bluetooth and bonding, shows firmware progress and is restarted. */
@RunWith(RobolectricTestRunner.class)
public class M2ServiceTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private M2Service service;
    private DeviceImageCache car;

    @Before
    public void startServiceWithCar() {
        AlarmUnitStandIn.prepareHost(app);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(M2Service.class).create().startCommand(0, 1).get();
        // saveDevice returns the stored entry; the tests use its id for the notification ids and
        // for the database row.
        car = service.deviceRegistry.saveDevice(new DeviceImageCache(0, 42, "Car", null, 0,
                new BleDeviceConnection(app, 3, ADDRESS)));
    }

    private String message() {
        return notifications(9999);
    }

    private String notifications(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Returns null when no notification has that id, so a cancelled notification reads as
        // null.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void followsBluetoothOnOffAndBonding() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        TestSupport.idle(100);
        // Turning off is already enough for the stopped text; the working text comes back once the
        // adapter reports on.
        assertEquals(app.getString(R.string.ble_notification_mobicar_stopped_text), message());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.idle(100);
        assertEquals(app.getString(R.string.ble_notification_mobicar_working_text), message());

        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        // The shadow device is moved to bonding before the broadcast, so the state read from the
        // device in the intent is bonding.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idle(100);
        assertEquals(BleConnection.ConnectionType.CONNECTION_TYPE_NOT_BONDED, car.getDevice().getConnectionType());
        // The auto-connect flag is read from the vehicle table row with the car's id;
        // try-with-resources closes the cursor.
        try (Cursor c = service.vehicleDatabase.getReadableDatabase().query("vehicle",
                new String[]{"ble_device_auto_connect"}, "_id=?", new String[]{"" + car.getId()}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void showsFirmwareProgressInItsNotification() {
        // 50 of 200 gives the 25 percent asserted below.
        service.rxBus.post(new UpdateProgress(car.getDevice(), UpdateState.UPDATE_STATE_START, 200, 50));
        TestSupport.idle(100);
        Notification progress = shadowOf(notifications).getNotification(car.getId() + 5000);
        assertEquals(25, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(String.format(app.getString(R.string.firmware_update_notify_title), "Car"),
                progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The end state cancels the car's progress notification.
        service.rxBus.post(new UpdateProgress(car.getDevice(), UpdateState.UPDATE_STATE_END, 200, 200));
        TestSupport.idle(100);
        assertNull(notifications(car.getId() + 5000));
    }

    @Test
    public void restartIsScheduledAfterACrashAndAfterTaskRemoval() throws Exception {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // Reflection replaces the application's private defaultHandler, the handler a crash is
        // handed on to. The replacement throws, so the test thread carries on instead of exiting.
        Field next = App.class.getDeclaredField("defaultHandler");
        next.setAccessible(true);
        // The handler the crash is handed on to: it sees whether the restart is set already, and stops the exit.
        next.set(app, (Thread.UncaughtExceptionHandler) (t, e) -> {
            throw new IllegalStateException("alarms: " + alarms.getScheduledAlarms().size());
        });
        try {
            // Calls whatever default handler is installed; fail() catches the case where nothing
            // reached the replacement.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            fail();
        } catch (IllegalStateException handedOn) {
            // One alarm was already scheduled when the crash was handed on, so the restart is set
            // before the process would end.
            assertEquals("alarms: 1", handedOn.getMessage());
        }
        assertRestartsTheService(alarms);

        // Cancelling the first alarm leaves none, so the task-removal check below sees only the
        // alarm that it schedules.
        alarmManager.cancel(alarms.getScheduledAlarms().get(0).operation);
        service.onTaskRemoved(new Intent());
        assertRestartsTheService(alarms);
    }

    /**
     * Exactly one alarm must be set, its pending intent must start a foreground service, and its
     * saved intent must name the service class.
     */
    private static void assertRestartsTheService(ShadowAlarmManager alarms) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(shadowOf(alarms.getScheduledAlarms().get(0).operation).isForegroundService());
        Intent intent = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(M2Service.class.getName(), intent.getComponent().getClassName());
    }
}
