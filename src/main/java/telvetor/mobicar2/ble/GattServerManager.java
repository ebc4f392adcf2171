/*
 * Runs an Android BLE GATT server with one primary service of four characteristics and routes
 * client reads and writes to per-device ServerBleConnection sessions, keyed by device address.
 * startServer opens the server only when the manager is not suspended, Bluetooth is ready and at
 * least one session exists. addServices then registers the service, and the onServiceAdded
 * callback starts connectable advertising. The AdvertiseCallback records the result in
 * advertiseStatus and, on an internal error, schedules a stop-and-start after five seconds.
 * Outgoing data goes through sendNotification (an indication on the command characteristic) and
 * sendStatus (a notification on the properties characteristic), and both need an open server.
 */
package telvetor.mobicar2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.igormaznitsa.jbbp.io.JBBPOut;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.ble2.ServerBleConnection;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;
import telvetor.mobicar2.notifications.NotificationHelper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import static telvetor.mobicar2.ble2.ServerUuids.CLIENT_CONFIG_DESCRIPTOR_UUID;
import static telvetor.mobicar2.ble2.ServerUuids.SERVER_COMMAND_UUID;
import static telvetor.mobicar2.ble2.ServerUuids.SERVER_NOTIFY_UUID;
import static telvetor.mobicar2.ble2.ServerUuids.SERVER_PROPERTIES_UUID;
import static telvetor.mobicar2.ble2.ServerUuids.SERVER_SERVICE_UUID;
import static telvetor.mobicar2.ble2.ServerUuids.SERVER_STATUS_UUID;

public class GattServerManager {
    private Context context;
    private final NotificationHelper statusReporter;
    /**
     * Keyed by address string; callbacks from a device with no entry get their GATT response but
     * reach no session, and startServer needs at least one entry.
     */
    private HashMap<String, ServerBleConnection> sessions;
    /**
     * Pending delayed restart; scheduleRestart replaces it and stopServer cancels it.
     */
    private Subscription timeoutSubscription;
    /**
     * -1 until the first advertise callback, 0 after a success, otherwise the last failure code;
     * the delayed restart reads it to decide whether to act.
     */
    private int advertiseStatus = -1;
    private AdvertiseCallback advertiseCallback;
    /**
     * Null while stopped: startServer opens a new server only when this is null, and the public
     * send and connect methods return early when it is null.
     */
    private BluetoothGattServer gattServer;
    /**
     * When true, startServer opens nothing; setting it does not stop a server that is already
     * running.
     */
    private boolean suspended;

    private final BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    @Inject
    public GattServerManager(Context context, NotificationHelper statusReporter) {
        this.context = context;
        this.statusReporter = statusReporter;
        this.sessions = new HashMap<>();

        // AdvertiseCallback needs API 21, so on older devices advertiseCallback stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    Log.i("Server", "Peripheral Advertise Started.");
                    // Setting 0 makes any pending delayed restart skip its stop-and-start.
                    advertiseStatus = 0;
                    statusReporter.showMessage(GattServerManager.this.context.getString(R.string.ble_notification_server_started_text));
                }

                @Override
                public void onStartFailure(int errorCode) {
                    Log.i("Server", "Peripheral Advertise Failed: " + errorCode);
                    advertiseStatus = errorCode;
                    String err = null;
                    switch (errorCode) {
                        // Already-started is reported with the same text as a success.
                        case ADVERTISE_FAILED_ALREADY_STARTED:
                            err = GattServerManager.this.context.getString(R.string.ble_notification_server_started_text);
                            break;
                        case ADVERTISE_FAILED_DATA_TOO_LARGE:
                            err = GattServerManager.this.context.getString(R.string.ble_advertise_failed_data_too_large_text);
                            break;
                        case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                            err = GattServerManager.this.context.getString(R.string.ble_advertise_failed_feature_unsupported_text);
                            break;
                        case ADVERTISE_FAILED_INTERNAL_ERROR:
                            err = GattServerManager.this.context.getString(R.string.ble_advertise_failed_internal_error_text);
                            // Internal errors are the only failure that triggers a retry.
                            scheduleRestart();
                            break;
                        case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                            err = GattServerManager.this.context.getString(R.string.ble_advertise_failed_too_many_advertisers_text);
                            break;
                    }
                    // For a code the switch does not list, err is still null when it reaches
                    // showMessage.
                    statusReporter.showMessage(err);
                }
            };
        }

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on a device without Bluetooth; startServer and isBluetoothReady
        // test for that.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    // Restarts the server after 5 s unless advertising has started in the meantime
    private void scheduleRestart() {
        // Cancelling the earlier subscription keeps at most one restart pending.
        if(timeoutSubscription != null)
            timeoutSubscription.unsubscribe();

        timeoutSubscription = Observable.just(true)
                .delay(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    // Runs on the main thread after 5000 ms and does nothing if advertising
                    // succeeded in the meantime.
                    if(advertiseStatus != 0) {
                        // Cleared before stopServer so that stopServer does not unsubscribe the
                        // subscription whose callback is running.
                        timeoutSubscription = null;
                        stopServer();
                        startServer();
                    }
                }
        );
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean getSuspended() {
        return this.suspended;
    }

    public void startServer() {
        // Requires API 23. Because of short-circuiting, isBluetoothReady runs only after the
        // earlier checks pass, and when it fails its own error message is followed by the working
        // message below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !suspended && gattServer == null
                && bluetoothAdapter != null && isBluetoothReady() && sessions.size() > 0) {
            // openGattServer can return null; gattServer then stays null, so a later call can try
            // again.
            gattServer = bluetoothManager.openGattServer(context, serverCallback);
            if(gattServer != null) {
                // Advertising is not started here but in onServiceAdded, once registration
                // succeeds.
                addServices(gattServer);
            }
        }
        // Shown whether or not a server was opened.
        statusReporter.showMessage(context.getString(R.string.ble_notification_mobicar_working_text));
    }

    public void stopServer() {
        // Every session is marked DISCONNECTED even if no server is open; sessions stay in the
        // map.
        for (Map.Entry<String, ServerBleConnection> e : sessions.entrySet()) {
            e.getValue().setState(BleConnection2.ConnectionState.DISCONNECTED);
        }

        if(timeoutSubscription != null)
            timeoutSubscription.unsubscribe();

        if(gattServer != null) {
            // Advertising is stopped only on API 23 and above, the same level startServer
            // requires.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(bluetoothAdapter.isMultipleAdvertisementSupported()) {
                    BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (advertiser != null)
                        advertiser.stopAdvertising(advertiseCallback);
                }
            }

            // Services are cleared before closing, and nulling the field lets startServer open a
            // fresh server.
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
        }
        statusReporter.showMessage(context.getString(R.string.ble_notification_mobicar_stopped_text));
    }

    private boolean isBluetoothReady() {
        // The adapter check comes first, so a device lacking both an enabled adapter and BLE
        // support shows only the not-ready message.
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            statusReporter.showMessage(context.getString(R.string.ble_error_not_ready_text));
            return false;
        }
        else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            statusReporter.showMessage(context.getString(R.string.ble_error_not_supported_text));
            return false;
        }
        return true;
    }

    /**
     * Kept as fields because sendNotification and sendStatus set their values; each addServices
     * call replaces them.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic propertiesCharacteristic;
    private void addServices(BluetoothGattServer gattServer) {
        BluetoothGattService service = new BluetoothGattService(SERVER_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // All characteristics use encrypted MITM permissions, so a client needs an authenticated
        // encrypted link to use them.
        notifyCharacteristic = new BluetoothGattCharacteristic(SERVER_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
        );
        // Client configuration descriptor: readable without encryption, writable only over an
        // encrypted MITM link.
        BluetoothGattDescriptor notifyDescriptor = new BluetoothGattDescriptor(
                CLIENT_CONFIG_DESCRIPTOR_UUID,
                (BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)
        );
        // A two-byte value of zero, which under the Bluetooth client configuration format means
        // notifications and indications are off; onDescriptorWriteRequest never calls setValue, so
        // reads keep returning this value.
        notifyDescriptor.setValue(new byte[2]);
        notifyCharacteristic.addDescriptor(notifyDescriptor);

        // Write-only; writes are passed whole to the session's onPacketReceived.
        BluetoothGattCharacteristic statusCharacteristic = new BluetoothGattCharacteristic(SERVER_STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
        );

        // Reads are answered from the requesting session's properties in
        // onCharacteristicReadRequest, not from this value; sendStatus overwrites the value before
        // notifying.
        propertiesCharacteristic = new BluetoothGattCharacteristic(SERVER_PROPERTIES_UUID,
                (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
        );
        BluetoothGattDescriptor propertiesDescriptor = new BluetoothGattDescriptor(
                CLIENT_CONFIG_DESCRIPTOR_UUID,
                (BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)
        );
        propertiesDescriptor.setValue(new byte[2]);
        propertiesCharacteristic.addDescriptor(propertiesDescriptor);

        // If serialisation throws, the characteristic is left without this initial value.
        try {
            propertiesCharacteristic.setValue(PhoneLocalProperties.getPhoneLocalProperties().toByteArray());
        } catch (IOException e) { }

        // Writes here carry typed packets (car state, log record, CAN data), and any write, even
        // an empty one, marks the session CONNECTED.
        BluetoothGattCharacteristic notifyProceedCharacteristic = new BluetoothGattCharacteristic(SERVER_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
        );

        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(statusCharacteristic);
        service.addCharacteristic(propertiesCharacteristic);
        service.addCharacteristic(notifyProceedCharacteristic);

        // Registration finishes asynchronously, in onServiceAdded.
        gattServer.addService(service);
    }

    private void startAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser) {
        // Low latency, connectable, high power, with a 100 ms timeout after which the system stops
        // advertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(100)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        AdvertiseData data = null;

        byte[] addressBytes = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // manufacturer data: 0x01 followed by the six bytes of the adapter address
                String[] mac = bluetoothAdapter.getAddress().split(":");

                // For example, an address "12:34:56:78:9A:BC" gives the seven bytes {1, 0x12,
                // 0x34, 0x56, 0x78, 0x9A, 0xBC}; any exception, such as a malformed address,
                // leaves data null.
                addressBytes = JBBPOut.BeginBin()
                        .Byte(1)
                        .Byte(Integer.valueOf(mac[0], 16))
                        .Byte(Integer.valueOf(mac[1], 16))
                        .Byte(Integer.valueOf(mac[2], 16))
                        .Byte(Integer.valueOf(mac[3], 16))
                        .Byte(Integer.valueOf(mac[4], 16))
                        .Byte(Integer.valueOf(mac[5], 16))
                        .End()
                        .toByteArray();

                data = new AdvertiseData.Builder()
                        .addManufacturerData(0x0380, addressBytes)
                        .build();
            }
            catch(Exception e) { }
        }

        // Used on API 23 and above, and whenever the address payload could not be built.
        if(data == null) {
            data = new AdvertiseData.Builder()
                    .addManufacturerData(0x0380, new byte[] { 1 })
                    .build();
        }

        // The outcome arrives in advertiseCallback.
        bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
    }

    private BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            Log.i("Server", "onCharacteristicReadRequest " + characteristic.getUuid().toString());

            byte[] response = null;

            // Only properties reads return data, taken from the requesting device's session; other
            // characteristics and unknown devices get success with a null value.
            if(SERVER_PROPERTIES_UUID.equals(characteristic.getUuid())) {
                ServerBleConnection connection = sessions.get(device.getAddress());
                if(connection != null) {
                    try {
                        response = connection.getLocalProperties().toByteArray();
                    } catch (IOException e) { }
                }
            }

            // The whole array is sent with the requested offset echoed back; the array is not
            // sliced by offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, response);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            // The written value is echoed as success before any processing, so the client sees
            // success even with no session or a parse failure.
            if(responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);

            ServerBleConnection connection = sessions.get(device.getAddress());
            if(connection == null) return;

            if(SERVER_NOTIFY_UUID.equals(characteristic.getUuid())) {
                // The first write on this characteristic is what moves the session to CONNECTED.
                if(connection.getState() != BleConnection2.ConnectionState.CONNECTED)
                    connection.setState(BleConnection2.ConnectionState.CONNECTED);

                // An empty or null write only affects the state.
                if(value == null || value.length < 1) return;

                // the first byte selects the packet type, the rest is its payload
                byte[] payload = Arrays.copyOfRange(value, 1, value.length);
                // The type is read as unsigned 0..255, and unknown types are dropped. For example,
                // {2, 0x10, 0x20} is CAN data with payload {0x10, 0x20}.
                switch(value[0] & 0xFF) {
                    case 0:
                        connection.onCarStateReceived(payload);
                        break;

                    case 1:
                        connection.onLogRecordReceived(payload);
                        break;

                    case 2:
                        connection.onCanDataReceived(payload);
                        break;
                }
            }
            else if(SERVER_STATUS_UUID.equals(characteristic.getUuid())) {
                // The session receives a full copy of the written bytes; an IOException is
                // printed, and the write has already been acknowledged.
                value = Arrays.copyOfRange(value, 0, value.length);
                try {
                    connection.onPacketReceived(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);

            Log.i("Server", "onExecuteWrite requestId=" + requestId);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);

            Log.i("Server", "onMtuChanged mtu=" + mtu);
        }

        @Override
        public void onConnectionStateChange (BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);


            // Only newState is forwarded; status is ignored and the session is not removed here.
            ServerBleConnection connection = sessions.get(device.getAddress());
            if(connection != null)
                connection.onStateChange(newState);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.i("Server", "onDescriptorReadRequest " + descriptor.getUuid().toString());

            // Always answers from offset 0 with the stored value, whatever offset was requested.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.i("Server", "onDescriptorWriteRequest " + descriptor.getUuid().toString());

            // Responds even when responseNeeded is false and does not store the value.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);

            Log.i("Server", "onNotificationSent status=" + status);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);

            Log.i("Server", "onServiceAdded status=" + status);

            // On failure there is no advertising and no started message.
            if(status != BluetoothGatt.GATT_SUCCESS) return;
            // Advertising needs API 21 and multiple-advertisement support; without them the
            // started message is still shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(bluetoothAdapter.isMultipleAdvertisementSupported()) {
                    BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (advertiser != null)
                        startAdvertising(advertiser);
                }
            }
            statusReporter.showMessage(context.getString(R.string.ble_notification_server_started_text));
        }
    };

    public void addSession(ServerBleConnection connection) {
        if(connection != null) {
            // A session with the same address replaces the old one, and the old one is released.
            // Null is ignored.
            // Released before the new one is put, since release removes the session by address.
            ServerBleConnection previous = sessions.get(connection.getAddress());
            // The identity check keeps a session re-added as the same object from being released.
            if(previous != null && previous != connection) previous.release();
            sessions.put(connection.getAddress(), connection);
        }
    }

    public boolean sendNotification(BluetoothDevice device, UUID characteristic, byte[] data) {
        if(gattServer == null) return false;

        // The value is set on the shared characteristic object and then sent with confirmation,
        // which makes it an indication; false means the server is closed or the request was not
        // queued.
        notifyCharacteristic.setValue(data);
        return gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
    }

    public boolean sendStatus(BluetoothDevice device, byte[] status) {
        if(gattServer == null) return false;

        propertiesCharacteristic.setValue(status);
        // Sent without confirmation, so as a plain notification; reads of this characteristic are
        // still served from the session.
        return gattServer.notifyCharacteristicChanged(device, propertiesCharacteristic, false);
    }

    public void connectDevice(BluetoothDevice device) {
        if(gattServer == null) return;
        // The direct connect (autoConnect false) is followed by bonding, which gives the encrypted
        // link that the MITM permissions require.
        gattServer.connect(device, false);
        device.createBond();
    }

    public void disconnectDevice(BluetoothDevice device) {
        if(gattServer == null) return;
        gattServer.cancelConnection(device);
    }

    public void removeSession(String address) {
        // Only drops the map entry; the session's state and an open server are left as they are.
        sessions.remove(address);
    }

    public int getSessionCount() {
        // startServer opens a server only when this is above zero.
        return sessions.size();
    }
}
