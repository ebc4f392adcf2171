/*
 * Holds every stored vehicle in memory, keyed by id, and keeps them in step with VehicleDatabase,
 * SharedPreferences and an EventRelay. The constructor loads all vehicles from the database, then
 * chooses the default vehicle id from preferences, falling back to the lowest loaded id or 0, and
 * posts it. saveDevice and removeDevice change both the database and the in-memory map and then
 * post changes through the relay. Changes to the default id are applied later on the main thread,
 * so getDefaultDeviceId may briefly return the old value after setDefaultDeviceId.
 */
package telvetor.mobicar2.library.images;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.j.DeviceUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;

public class DeviceManager {
    /**
     * A SparseArray keeps its keys sorted, so index 0 is always the lowest id and getDevices
     * returns vehicles in ascending id order.
     */
    private final SparseArray<DeviceImageCache> devices;
    private final VehicleDatabase deviceStore;
    private final EventRelay deviceSettings;
    private final SharedPreferences preferences;
    /**
     * Written only on the main thread by setDefaultDeviceId; 0 stands for no default.
     */
    private int defaultDeviceId;

    public DeviceManager(VehicleDatabase database, SharedPreferences preferences, EventRelay events) {
        this.devices = new SparseArray<>();
        this.deviceStore = database;
        this.preferences = preferences;
        this.deviceSettings = events;
        loadDevices();
        // The stored preference wins; without one, the lowest loaded id is used, or 0 if the
        // database is empty.
        defaultDeviceId = this.preferences.getInt("pref_key_default_device_id", devices.size() != 0 ? devices.valueAt(0).getId() : 0);
        deviceSettings.postInt(defaultDeviceId);
    }

    private void loadDevices() {
        for (DeviceImageCache item : deviceStore.getVehicles()) {
            devices.put(item.getId(), item);
        }
    }

    public void disconnectAll() {
        for (int i = 0; i < devices.size(); i++) {
            DeviceImageCache cache = devices.valueAt(i);
            BleConnection connection = cache.getDevice();
            if (connection != null) {
                if (connection.isPaused()) connection.pause();
            }
        }
    }

    /**
     * The value is handed to the main thread, so the field, the preference and the posted event
     * all change after this call has returned.
     */
    public void setDefaultDeviceId(int value) {
        Observable.just(value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    defaultDeviceId = item;
                    preferences.edit()
                            .putInt("pref_key_default_device_id", item).apply();
                    deviceSettings.postInt(item);
                });
    }

    public int getDefaultDeviceId() {
        return defaultDeviceId;
    }

    /**
     * Returns null for an unknown id.
     */
    public DeviceImageCache getDevice(int id) {
        return devices.get(id);
    }

    /**
     * Posts the device again, so that whoever shows it takes up its current connection.
     */
    public void refresh(int id) {
        DeviceImageCache device = devices.get(id);
        if (device != null) {
            deviceSettings.post(device);
        }
        // The default id is posted again as an int only when the refreshed vehicle is the default
        // one.
        if (id == defaultDeviceId) {
            deviceSettings.postInt(id);
        }
    }

    public DeviceImageCache getDefaultDevice() {
        return devices.get(defaultDeviceId);
    }

    /**
     * The database row is deleted first even when the id is not in memory; the map, connection and
     * default id are only touched if it is.
     */
    public void removeDevice(int id) {
        deviceStore.deleteVehicle(id);
        final DeviceImageCache cache = devices.get(id);
        if (cache != null) {
            BleConnection connection = cache.getDevice();
            if (connection != null) {
                connection.release();
                // The connection is released and the Bluetooth bond for its address removed before
                // the entry leaves the map.
                DeviceUtils.removeBond(connection.getAddress());
            }
            devices.remove(id);
            // Removing the last vehicle resets the default to 0.
            if (devices.size() == 0) {
                setDefaultDeviceId(0);
            } else {
                if (defaultDeviceId == id) {
                    // If the removed vehicle was the default, the one with the lowest remaining id
                    // becomes the default.
                    setDefaultDeviceId(devices.valueAt(0).getId());
                }
            }
        }
    }

    public final DeviceImageCache[] getDevices() {
        final DeviceImageCache[] result = new DeviceImageCache[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            result[i] = devices.valueAt(i);
        }
        return result;
    }

    /**
     * device must not be null; vehicles without a connection are skipped, and TextUtils.equals
     * treats two null addresses as equal.
     */
    public DeviceImageCache findDevice(BleConnection device) {
        for (int i = 0; i < devices.size(); i++) {
            DeviceImageCache cache = devices.valueAt(i);
            if (cache.getDevice() != null && TextUtils.equals(device.getAddress(), cache.getDevice().getAddress())) {
                return cache;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first vehicle with this key, or null.
     */
    public DeviceImageCache findDeviceByKey(long key) {
        for (int i = 0; i < devices.size(); i++) {
            DeviceImageCache item = devices.valueAt(i);
            if (key == item.getKey()) return item;
        }
        return null;
    }

    /**
     * The map is only updated when the database returns a new id, so a vehicle saved under an
     * unchanged id must already be in the map for getDevice to find it.
     */
    public DeviceImageCache saveDevice(DeviceImageCache device) {
        final int id = deviceStore.saveVehicle(device);
        // -1 is treated as a failed save, leaving the id and map as they were.
        if (id != -1 && id != device.getId()) {
            device.setId(id);
            devices.put(id, device);
        }

        // The vehicle is posted even when the save returned -1.
        deviceSettings.post(device);
        return device;
    }
}
