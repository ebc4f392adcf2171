// Plain stand-in for the car's alarm unit, a device these machines lack (test scope): hands the phone GATT server's notifications to it.
package telvetor.mobicar2.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Part of the stand-in for the car's alarm unit (see AlarmUnitStandIn): the phone's side of its GATT server that
 * Robolectric's ShadowBluetoothGattServer leaves out. It hands the server's notifications and indications
 * (GattServerManager.sendNotification / sendStatus) to a connected type-0 stand-in unit, reports each added service
 * to the server's callback (onServiceAdded, as the phone's stack does), and lets the unit find the opened server.
 * Everything else is Robolectric's shadow. Enable it with @Config(shadows = PhoneGattServerShadow.class) or
 * "shadows=telvetor.mobicar2.standin.PhoneGattServerShadow" in robolectric.properties.
 */
@Implements(value = BluetoothGattServer.class, minSdk = Build.VERSION_CODES.O)
public class PhoneGattServerShadow extends ShadowBluetoothGattServer {
    private static final List<PhoneGattServerShadow> OPENED = new CopyOnWriteArrayList<>();
    private static volatile boolean installed;

    @RealObject
    private BluetoothGattServer realServer;

    /** The test's application when the server was opened; servers of earlier tests are left alone. */
    private final Object application = RuntimeEnvironment.getApplication();

    /** Addresses of the stand-in units connected to this server. */
    private final Set<String> units = ConcurrentHashMap.newKeySet();

    public PhoneGattServerShadow() {
        installed = true;
    }

    static boolean isInstalled() {
        return installed;
    }

    /** The newest server still open that holds this service, or null. */
    static PhoneGattServerShadow openServer(UUID service) {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            PhoneGattServerShadow server = OPENED.get(i);
            if (server.isClosed() || server.application != RuntimeEnvironment.getApplication()) {
                OPENED.remove(server);
            } else if (server.realServer.getService(service) != null) {
                return server;
            }
        }
        return null;
    }

    BluetoothGattServer server() {
        return realServer;
    }

    void attach(String address) {
        units.add(address.toUpperCase());
    }

    void detach(String address) {
        units.remove(address.toUpperCase());
    }

    /** Called by Robolectric's BluetoothManager shadow right after it creates the server. */
    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        if (!OPENED.contains(this)) {
            OPENED.add(this);
        }
    }

    @Override
    @Implementation
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        BluetoothGattServerCallback callback = getGattServerCallback();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        }
        return added;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        return deliver(device, characteristic, characteristic.getValue());
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                              boolean confirm, byte[] value) {
        return deliver(device, characteristic, value) ? BluetoothStatusCodes.SUCCESS
                : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }

    private boolean deliver(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (device == null || value == null || !units.contains(device.getAddress().toUpperCase())) {
            return false;
        }
        AlarmUnitStandIn unit = AlarmUnitStandIn.find(device.getAddress());
        return unit != null && unit.radio.onPhoneNotification(characteristic.getUuid(), value);
    }
}
