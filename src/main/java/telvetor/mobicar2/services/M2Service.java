/*
 * Long-running foreground service that owns the BLE server's lifetime and reacts to Bluetooth and
 * firmware-update events. onCreate injects dependencies, registers one receiver for adapter and
 * bond changes, subscribes to UpdateProgress events on the main thread, and starts the server.
 * onDestroy undoes those steps. The receiver stops and restarts the server as the adapter turns
 * off and on, and clears auto-connect for a device that starts bonding. Update events drive a
 * per-device progress notification.
 */
package telvetor.mobicar2.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.models.UpdateProgress.UpdateState;
import telvetor.mobicar2.notifications.NotificationHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class M2Service extends Service {

    @Inject EventRelay rxBus;
    @Inject DeviceManager deviceRegistry;
    @Inject GattServerManager bluetoothController;
    @Inject VehicleDatabase vehicleDatabase;
    @Inject NotificationHelper notificationHelper;

    /**
     * Created in onCreate and released in onDestroy, so event subscriptions live exactly as long
     * as the service.
     */
    private CompositeSubscription subscriptions;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        App.getAppComponent().inject(this);

        Log.i("M2Service", "Service create");

        // One receiver is registered under two filters, and the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        subscriptions = new CompositeSubscription();
        // Events are moved to the main thread before handleFirmwareUpdate posts notifications.
        subscriptions.add(rxBus.observe(UpdateProgress.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleFirmwareUpdate));

        // The server starts before the auto-connect device links are opened again.
        bluetoothController.startServer();
        deviceRegistry.disconnectAll();
    }

    @Override
    public void onDestroy() {

        Log.i("M2Service", "Service destroy");

        unregisterReceiver(bondStateReceiver);
        bluetoothController.stopServer();
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command refreshes the foreground notification. START_STICKY asks the system
        // to recreate the service if it is killed.
        updateForegroundNotification();

        return START_STICKY;
    }

    /**
     * Falls back to the built-in working text when the helper's message is null or empty.
     */
    private void updateForegroundNotification() {
        startForeground(notificationHelper.getNotificationId(), notificationHelper.buildNotification(
                TextUtils.isEmpty(notificationHelper.getMessage()) ?
                        getString(R.string.ble_notification_mobicar_working_text) : notificationHelper.getMessage()));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("M2Service", "TASK REMOVED");

        // Schedules this service to be started again after its task is removed. FLAG_ONE_SHOT lets
        // the pending intent fire only once. From Android O the service is started in the
        // foreground, as App's crash handler does.
        Intent restart = new Intent(this.getApplicationContext(), M2Service.class);
        PendingIntent alarm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                PendingIntent.getForegroundService(this.getApplicationContext(), 1001, restart,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getService(this.getApplicationContext(), 1001, restart,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmService = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                1000L,
                alarm);
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case below and does nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Only STATE_ON and STATE_TURNING_OFF are handled; STATE_OFF and STATE_TURNING_ON
                // are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // After the adapter comes back on, the server is restarted unless it was
                        // suspended. Auto-connect device links are opened again either way.
                        if (!bluetoothController.getSuspended()) {
                            bluetoothController.startServer();
                        }
                        deviceRegistry.disconnectAll();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // The server is stopped while the adapter is still turning off, before it
                        // is fully off.
                        bluetoothController.stopServer();
                        break;
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only the start of bonding is acted on. The first registry device with a matching
                // address is marked not bonded and resumed, and its auto-connect flag is cleared
                // in the database by device id. The break stops at that first match.
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    for (DeviceImageCache deviceInfo : deviceRegistry.getDevices()) {
                        String address = deviceInfo.getDevice().getAddress();
                        if (address != null && address.equals(device.getAddress())) {
                            deviceInfo.getDevice().setConnectionType(BleConnection.ConnectionType.CONNECTION_TYPE_NOT_BONDED);

                            deviceInfo.getDevice().resume();
                            vehicleDatabase.setVehicleAutoConnect(deviceInfo.getId(), false);
                            break;
                        }
                    }
                }
            }
        }
    };

    private void handleFirmwareUpdate(UpdateProgress update) {
        // Events for devices the registry doesn't know return null and are dropped.
        DeviceImageCache device = deviceRegistry.findDevice(update.getDevice());
        if (device != null) {

            if (update.getState() == UpdateState.UPDATE_STATE_START ||
                    update.getState() == UpdateState.UPDATE_STATE_PERFORMED) {

                // Integer percentage, so total must be non-zero. For example, 37 of 150 gives 3700
                // / 150 = 24.
                int progress = update.getProgress() * 100 / update.getTotal();
                // The notification is keyed by device id, so each device has its own progress bar,
                // and cancelProgress below removes the same one.
                notificationHelper.showProgress(device.getId(),
                        String.format(Locale.getDefault(), getString(R.string.firmware_update_notify_title), device.getName()),
                        progress,
                        String.format(Locale.getDefault(), getString(R.string.firmware_update_notify_progress_text), progress));
            } else {
                // Any state other than START or PERFORMED removes that device's progress
                // notification.
                notificationHelper.cancelProgress(device.getId());
            }
        }
    }
}
