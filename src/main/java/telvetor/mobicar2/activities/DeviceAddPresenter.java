/*
 * Drives the add-a-device screen. This Nucleus presenter scans BLE advertisements, keeps matching
 * devices keyed by serial number, bonds with the chosen one, saves it as the default car and then
 * opens the main screen. Every change of scanState goes through setState, which restarts
 * restartable 100 so the attached DeviceAdd2Activity receives the new state. Scan results, button
 * handlers and two broadcast receivers move this state machine, and all of them share
 * selectedDevice as the device that bonding and linking act on. onPause suspends the GATT server
 * and turns Bluetooth off, the state receiver turns it back on and resumes bonding, and onDestroy
 * lifts the suspension.
 */
package telvetor.mobicar2.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import nucleus.presenter.RxPresenter;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanRecord;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.ble2.AlarmController;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.ble2.ServerBleConnection;
import telvetor.mobicar2.fragments.DeviceScanFragment;
import telvetor.mobicar2.fragments.WebViewFragment;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.models.ScannedDeviceItem;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeviceAddPresenter extends RxPresenter<DeviceAdd2Activity> {

    /**
     * A short scan becomes long after 3 s with no result. One result gives
     * TEMPORARY_READY_TO_LINK, and a second distinct serial gives FOUND_SEVERAL_DEVICES. Picking
     * from the list gives READY_TO_LINK, and Next from either ready state gives LINK_IN_PROGRESS.
     */
    public enum ScanState {
        CS_READY_TO_SCAN,
        CS_SHORT_SCAN_IN_PROGRESS,
        CS_LONG_SCAN_IN_PROGRESS,
        CS_FOUND_SEVERAL_DEVICES,
        CS_TEMPORARY_READY_TO_LINK,
        CS_READY_TO_LINK,
        CS_LINK_IN_PROGRESS
    }

    @Inject
    DeviceManager carRepository;

    @Inject
    RxBleClient scanner;

    @Inject
    GattServerManager gattServerManager;

    @Inject
    Context context;

    /**
     * Each of these three fields is set to null by its own doOnUnsubscribe callback, so non-null
     * means a live timer, a live scan or a pending createBond. startScan needs scanSubscription to
     * be null before it starts again.
     */
    private Subscription scanTimeoutSubscription;
    private Subscription scanSubscription;
    private Subscription bondSubscription;

    /**
     * Null until the first setState in onCreate. onNextClicked and onHelpClicked switch on it, so
     * they throw NullPointerException if they run before that.
     */
    private ScanState scanState;

    /**
     * A LinkedHashMap keeps discovery order, so values() starts with the first device found.
     * Keying by serial number makes a repeated advertisement replace its entry instead of adding a
     * new one.
     */
    private HashMap<Long, ScannedDeviceItem> devices = new LinkedHashMap<>();
    /**
     * The device that bonding and linking act on; the bond receiver ignores broadcasts for any
     * other address.
     */
    private ScannedDeviceItem selectedDevice;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Runs from the doOnUnsubscribe of bondSubscription, so the field is null once the pending
     * createBond is cancelled or has finished.
     */
    private void clearBondSubscription() {
        bondSubscription = null;
    }

    /**
     * Setting the state the presenter is already in does nothing: it does not cancel the bond and
     * does not call start(100).
     */
    private void setState(ScanState state) {
        if (scanState == state) {
            return;
        }

        this.scanState = state;

        // Any real state change cancels a createBond still waiting in bondSubscription.
        if (bondSubscription != null) {
            bondSubscription.unsubscribe();
        }

        // Restarting 100 re-runs its factory, which reads scanState at that moment and hands it to
        // the view.
        start(100);
    }

    /**
     * Returns the entry previously stored under this serial number, or null when the serial is
     * new; onScanResult uses that null to count distinct devices.
     */
    private ScannedDeviceItem addDevice(int type, String title, String macAddress, long serialNumber, int rssi) {
        return devices.put(serialNumber, new ScannedDeviceItem(type, title, macAddress, serialNumber, rssi));
    }

    /**
     * Registered in onCreate for both adapter-state and bond-state broadcasts; the single
     * unregisterReceiver in onDestroy removes both registrations.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth was switched off on purpose, turn it back on
                        if (gattServerManager.getSuspended()) {
                            bluetoothAdapter.enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // When Bluetooth comes back on during linking, bonding starts over from
                        // removeBond.
                        if (scanState == ScanState.CS_LINK_IN_PROGRESS) {
                            startBonding();
                        } else {
                            setState(scanState);
                        }
                        break;
                    // While the GATT server is suspended, the switch-off is expected and the state
                    // is kept. Any other shutdown abandons scanning or linking and returns to
                    // READY_TO_SCAN.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (gattServerManager.getSuspended()) {
                            setState(scanState);
                        } else {
                            setState(ScanState.CS_READY_TO_SCAN);
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Any bond-state change cancels a createBond that has not fired yet, whichever
                // device the broadcast is about.
                if (bondSubscription != null) {
                    bondSubscription.unsubscribe();
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the selected device's broadcasts count. BONDED links at once, with no
                // delay. NONE drops the selection and returns to READY_TO_SCAN, except the NONE
                // that follows BONDED: that is the old bond startBonding removes before bonding.
                if (selectedDevice != null && device.getAddress().equals(selectedDevice.getMacAddress())) {
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDED:
                            linkDevice(selectedDevice, 0);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            if (intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR) != BluetoothDevice.BOND_BONDED) reset();
                            break;
                    }
                }
            }
        }
    };

    // Called when the presenter is created
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Id 100 must match the value setState passes to start(100).
        restartableLatestCache(100, () -> Observable.just(scanState).observeOn(AndroidSchedulers.mainThread()), DeviceAdd2Activity::setState, DeviceAdd2Activity::showError);

        // Kept so that onPause can disable Bluetooth and the state receiver can enable it again.
        bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // With cars already saved, the short scan starts at once. Otherwise the user starts it
        // with Next, or adds the placeholder car through Help.
        if (hasCars()) {
            setState(ScanState.CS_SHORT_SCAN_IN_PROGRESS);

            beginScan();
        } else {
            setState(ScanState.CS_READY_TO_SCAN);
        }
    }

    // Called when the presenter is destroyed
    @Override
    protected void onDestroy() {
        cancelSubscriptions();

        this.context.unregisterReceiver(stateReceiver);

        // Undoes the suspension from onPause and restarts the GATT server, whatever state the
        // screen ends in.
        gattServerManager.setSuspended(false);
        gattServerManager.startServer();

        super.onDestroy();
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // One-shot receiver: it unregisters on the first broadcast, so startBonding must
            // register it again for every attempt.
            DeviceAddPresenter.this.context.unregisterReceiver(discoveryReceiver);
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (selectedDevice != null) {
                    Log.d("DeviceAdd2Presenter", "On Bond discovery finished");

                    BluetoothDevice device = scanner.getBleDevice(selectedDevice.getMacAddress()).getBluetoothDevice();

                    // Zipping the single device with a 1 s interval emits it once, on the first
                    // tick, and then completes. So createBond runs about 1 s after discovery
                    // finishes, and a bond-state broadcast or a state change in between cancels
                    // it.
                    bondSubscription = Observable.zip(Observable.just(device),
                            Observable.interval(1000L, TimeUnit.MILLISECONDS), (bluetoothDevice, tick) -> bluetoothDevice)
                            .doOnUnsubscribe(() -> clearBondSubscription())
                            .subscribe(bluetoothDevice -> bluetoothDevice.createBond());
                    add(bondSubscription);
                }
            }
        }
    };

    /**
     * At once, the old bond is removed and discovery starts; Observable.just evaluates its
     * argument immediately, on the calling thread. One second later, on RxJava's computation
     * scheduler, discoveryReceiver is registered and discovery is cancelled, which ends it with
     * ACTION_DISCOVERY_FINISHED. One second after that, the receiver calls createBond. Removing
     * the old bond broadcasts NONE with previous state BONDED, which the bond receiver ignores.
     */
    private void startBonding() {
        if (selectedDevice == null) return;

        add(Observable.just(DeviceUtils.removeBond(selectedDevice.getMacAddress()))
                .map(d -> BluetoothAdapter.getDefaultAdapter().startDiscovery())
                .delay(1000L, TimeUnit.MILLISECONDS)
                .map(d -> {
                    Log.d("DeviceAdd2Presenter", "Register receiver");

                    context.registerReceiver(discoveryReceiver,
                            new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

                    return BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                })
                .subscribe());
    }

    /**
     * Tells the caller whether the screen was mid-flow and has now been reset. With cars saved,
     * only READY_TO_LINK and LINK_IN_PROGRESS count as busy; with none, every state except
     * READY_TO_SCAN does. Example: no cars in CS_LONG_SCAN_IN_PROGRESS resets and returns true,
     * while saved cars in that same state return false and change nothing.
     */
    boolean resetIfBusy() {
        boolean busy;

        if (hasCars()) {
            if (scanState == ScanState.CS_READY_TO_LINK
                    || scanState == ScanState.CS_LINK_IN_PROGRESS) {
                reset();
                busy = true;
            } else {
                busy = false;
            }
        } else {
            if (scanState == ScanState.CS_READY_TO_SCAN) {
                busy = false;
            } else {
                reset();
                busy = true;
            }
        }

        return busy;
    }

    /**
     * setState publishes READY_TO_SCAN and cancels a pending bond, and cancelSubscriptions stops
     * the scan and its timer. The null selection clears the serial text, and the emptied map lets
     * the next scan's first result become the selection.
     */
    private void reset() {
        Log.d("DeviceAdd2Presenter", "Init");

        setState(ScanState.CS_READY_TO_SCAN);

        cancelSubscriptions();

        showSelectedDevice(null);

        devices.clear();
    }

    /**
     * getDevices must return an array; an empty one means no cars, and null would throw here.
     */
    boolean hasCars() {
        return carRepository.getDevices().length > 0;
    }

    private void startScan() {
        // A scan already running is left alone; the field is cleared only through the
        // subscription's doOnUnsubscribe or through onScanError.
        if (scanSubscription != null) return;

        // Only a short scan gets the 3 s timer. If the timer fires with nothing found and the
        // state still short, the state becomes long, and the same subscription keeps scanning with
        // no further timeout.
        if (scanState == ScanState.CS_SHORT_SCAN_IN_PROGRESS) {
            // Replacing any older timer keeps just one pending.
            if (scanTimeoutSubscription != null) {
                scanTimeoutSubscription.unsubscribe();
            }

            scanTimeoutSubscription = Observable.just(true)
                    .delay(3000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(() -> clearScanTimeout())
                    .subscribe((o) -> {
                        if (devices.size() == 0
                                && scanState == ScanState.CS_SHORT_SCAN_IN_PROGRESS) {
                            setState(ScanState.CS_LONG_SCAN_IN_PROGRESS);
                        }
                    });
        }

        // Uses default ScanSettings; results and errors are handled on the main thread, where the
        // presenter's state is read and written.
        scanSubscription = scanner.scanBleDevices(new ScanSettings.Builder().build())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(() -> clearScanSubscription())
                .subscribe(result -> onScanResult(result), error -> onScanError(error));
    }

    private void clearScanTimeout() {
        this.scanTimeoutSubscription = null;
    }

    private void onScanResult(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        byte[] record = DeviceUtils.extractRecord(scanRecord.getBytes());

        // Header 0x80 0x03, device type, 0x01; bytes 4..7 hold the serial number
        if (record != null && record.length > 7
                && (record[0] == (byte) 0x80)
                && (record[1] == (byte) 0x03)
                && (record[2] == 0 || record[2] == 2 || record[2] == 3)
                && (record[3] == (byte) 0x01)) {
            RxBleDevice device = result.getBleDevice();

            // The first match becomes the selection and opens the result dialog, with
            // TEMPORARY_READY_TO_LINK so that Next can link it at once. Scanning continues after
            // this.
            if (devices.size() == 0) {
                // copyOfRange with end index 8 takes the four bytes at indices 4 to 7.
                addDevice(record[2], scanRecord.getDeviceName(), device.getBluetoothDevice().getAddress(),
                        DeviceUtils.toUnsignedLong(DeviceUtils.readIntLE(Arrays.copyOfRange(record, 4, 8))), result.getRssi());

                showSelectedDevice(new ArrayList<>(devices.values()).get(0));
                showResultDialog();

                setState(ScanState.CS_TEMPORARY_READY_TO_LINK);
            } else {
                // A null from addDevice means a new serial; a repeat advertisement only refreshes
                // its entry. A second distinct serial moves the screen to FOUND_SEVERAL_DEVICES
                // even while the first device is still selected.
                if (addDevice(record[2], scanRecord.getDeviceName(), device.getBluetoothDevice().getAddress(),
                        DeviceUtils.toUnsignedLong(DeviceUtils.readIntLE(Arrays.copyOfRange(record, 4, 8))), result.getRssi())
                        == null) {
                    if (devices.size() > 1) {
                        setState(ScanState.CS_FOUND_SEVERAL_DEVICES);
                    }
                }
            }
        }
    }

    private void onScanError(Throwable throwable) {
        // Sets the field to null so the guard in startScan does not block a later scan.
        clearScanSubscription();

        showSelectedDevice(null);
        devices.clear();

        setState(ScanState.CS_READY_TO_SCAN);

        // Errors that are not a BleScanException reset the screen without any message.
        if (throwable instanceof BleScanException) {
            showScanError((BleScanException) throwable);
        }
    }

    private void showScanError(BleScanException exception) {
        String error = null;

        // Disabled Bluetooth, a missing location permission and disabled location services open
        // dedicated prompts and leave error null. Every other reason becomes a toast.
        switch (exception.getReason()) {
            case BleScanException.BLUETOOTH_DISABLED:
                showBluetoothUnavailable();
                break;
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                error = context.getString(R.string.activity_device_add_bluetooth_not_available_error);
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                showPermissionDenied();
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                showLocationUnavailable();
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                error = context.getString(R.string.activity_device_add_scan_failed_already_started_error);
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                error = context.getString(R.string.activity_device_add_scan_failed_application_registration_failed_error);
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                error = context.getString(R.string.activity_device_add_scan_failed_internal_error_error);
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                error = context.getString(R.string.activity_device_add_scan_failed_feature_unsupported_error);
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                error = context.getString(R.string.activity_device_add_scan_failed_out_of_hardware_resources_error);
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // Example: a retry date 30.5 s ahead gives 30, since toSeconds truncates.
                error = String.format(Locale.getDefault(),
                        context.getString(R.string.activity_device_add_undocumented_scan_throttle_error),
                        secondsUntil(exception.getRetryDateSuggestion()));
                break;
            default:
                error = context.getString(R.string.activity_device_add_scan_bluetooth_cannot_start_error);
                break;
        }

        if (error != null) {
            showToast(error);
        }
    }

    /**
     * A retry date already in the past gives zero or a negative count.
     */
    private long secondsUntil(Date retryDate) {
        return TimeUnit.MILLISECONDS.toSeconds(retryDate.getTime() - System.currentTimeMillis());
    }

    private void clearScanSubscription() {
        scanSubscription = null;
    }

    /**
     * Unsubscribing runs each doOnUnsubscribe callback, which sets the field to null.
     * bondSubscription and the view deliveries registered with add() are left untouched.
     */
    private void cancelSubscriptions() {
        if (scanTimeoutSubscription != null) {
            scanTimeoutSubscription.unsubscribe();
        }

        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        }
    }

    /**
     * Runs synchronously on the caller's thread, because linkDevice calls it inside
     * Observable.just. A null selection stores a placeholder car with an AlarmController.
     * Otherwise the scanned type picks the connection: 0 gives a ServerBleConnection, 2 a
     * BleDeviceConnection with 3, and any other type one with 4. A car already saved under the
     * serial is reused with the new connection, or else a new one named after the formatted serial
     * is made. Either way it is saved and made the default.
     */
    private DeviceImageCache createCar(ScannedDeviceItem selectedDevice) {
        DeviceImageCache device;

        BleConnection bleDevice;
        if (selectedDevice == null) {
            bleDevice = new AlarmController(context);

            device = new DeviceImageCache(0, 0,
                    context.getString(R.string.template_text_car_with_mobicar_2_dummy),
                    context.getString(R.string.template_text_car_with_mobicar_2_dummy_number),
                    0, bleDevice);
        } else {
            switch (selectedDevice.getType()) {
                case 0:
                    bleDevice = new ServerBleConnection(context, selectedDevice.getMacAddress());
                    break;
                case 2:
                    bleDevice = new BleDeviceConnection(context,
                            3, selectedDevice.getMacAddress());
                    break;
                default:
                    bleDevice = new BleDeviceConnection(context,
                        4, selectedDevice.getMacAddress());
            }

            device = selectedDevice.hasSerialNumber() ? carRepository.findDeviceByKey(selectedDevice.getSerialNumber()) : null;
            if (device == null) {
                long id = selectedDevice.getSerialNumber();
                // Example: serial 5007 formats as "005 007", and 123456 as "123 456".
                String name = context.getString(R.string.template_text_car_with_mobicar_2) + " (" + (selectedDevice.hasSerialNumber() ?
                        String.format(Locale.getDefault(), "%1$03d %2$03d", id / 1000, id % 1000) : context.getString(R.string.activity_device_add_serial_not_found_text)) + ")";
                device = new DeviceImageCache(0, id,
                        name, null, 0, bleDevice);
            } else {
                device.setDevice(bleDevice);
            }
        }

        bleDevice.setConnectionType(BleConnection.ConnectionType.CONNECTION_TYPE_NEW);

        carRepository.saveDevice(device);
        carRepository.setDefaultDeviceId(device.getId());

        return device;
    }

    /**
     * Next is ignored in the scanning states and in LINK_IN_PROGRESS.
     */
    public void onNextClicked() {
        switch (scanState) {
            case CS_FOUND_SEVERAL_DEVICES:
                showFragment(DeviceScanFragment.newInstance(
                        context.getString(R.string.fragment_device_scan_title),
                        (int) context.getResources().getDimension(R.dimen.toolbar_elevation),
                        new ArrayList<>(devices.values())));
                break;
            case CS_TEMPORARY_READY_TO_LINK:
            case CS_READY_TO_LINK:
                // Scanning stops before bonding. LINK_IN_PROGRESS is set first, so that a
                // Bluetooth restart during bonding calls startBonding again.
                cancelSubscriptions();

                setState(ScanState.CS_LINK_IN_PROGRESS);

                startBonding();
                break;
            case CS_READY_TO_SCAN:
                // A fresh scan drops the previous selection and list, so its first result becomes
                // the new selection.
                setState(ScanState.CS_SHORT_SCAN_IN_PROGRESS);

                showSelectedDevice(null);
                devices.clear();

                beginScan();
        }
    }

    /**
     * FOUND_SEVERAL_DEVICES and LINK_IN_PROGRESS ignore Help.
     */
    public void onHelpClicked() {
        switch (scanState) {
            case CS_TEMPORARY_READY_TO_LINK:
            case CS_SHORT_SCAN_IN_PROGRESS:
            case CS_LONG_SCAN_IN_PROGRESS:
                showFragment(WebViewFragment.newInstance("file:///android_asset/guide/pairing/pairing.html",
                        context.getString(R.string.activity_device_add_help_scan_title),
                        (int) context.getResources().getDimension(R.dimen.toolbar_elevation)));
                break;
            case CS_READY_TO_SCAN:
                if (hasCars()) {
                    showFragment(WebViewFragment.newInstance("file:///android_asset/guide/pairing/pairing.html",
                            context.getString(R.string.activity_device_add_help_scan_title),
                            (int) context.getResources().getDimension(R.dimen.toolbar_elevation)));
                } else {
                    // With no cars, Help in READY_TO_SCAN skips pairing: it saves the placeholder
                    // car and opens the main screen after at least 1.5 s.
                    cancelSubscriptions();

                    setState(ScanState.CS_LINK_IN_PROGRESS);

                    linkDevice(null, 1500);
                }
                break;
            case CS_READY_TO_LINK: {
                showFragment(WebViewFragment.newInstance("file:///android_asset/guide/pairing/pincode.html",
                        context.getString(R.string.activity_device_add_help_mobicar_type_guide_serial_title),
                        (int) context.getResources().getDimension(R.dimen.toolbar_elevation)));
            }
                break;
        }
    }

    public void showSerialHelp(DeviceAdd2Activity deviceAdd2Activity) {
        showFragment(WebViewFragment.newInstance("file:///android_asset/guide/pairing/pairing.html",
                context.getString(R.string.activity_device_add_help_mobicar_type_guide_serial_title),
                (int) context.getResources().getDimension(R.dimen.toolbar_elevation)));
    }

    /**
     * combineLatest emits once the timer fires, so the main screen opens no sooner than timeout
     * ms: 0 right after bonding, 1500 for the placeholder. deliverFirst waits for an attached
     * view. A connection id other than 0 lifts the GATT server suspension before the screen is
     * left.
     */
    private void linkDevice(ScannedDeviceItem selectedDevice, long timeout) {
        add(Observable.combineLatest(
                Observable.just(createCar(selectedDevice)),
                Observable.timer(timeout, TimeUnit.MILLISECONDS), (d, b) -> d)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split((activity, d) -> {
                    if (d.getDevice().getConnectionId() != 0) {
                        gattServerManager.setSuspended(false);
                        gattServerManager.startServer();
                    }

                    openMainActivity(activity);
                })));
    }

    /**
     * This and the view calls below are queued with deliverFirst, so each reaches the activity
     * once it is attached. split hands the lambda the activity and the value.
     */
    private void showFragment(Fragment fragment) {
        add(Observable.just(fragment)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split(DeviceAdd2Activity::showFragment)));
    }

    private void openMainActivity(DeviceAdd2Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the current task, so the add screen is not
        // kept behind the main screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    private void showResultDialog() {
        add(Observable.just(1)
                .compose(deliverFirst())
                .subscribe(split((activity, value) -> {
                    activity.getResultDialog().show(null, value);
                })));
    }

    private void showToast(String message) {
        add(Observable.just(message)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split(DeviceUtils::showToast)));
    }

    private void showBluetoothUnavailable() {
        add(Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split((activity, value) -> {
                    activity.showBluetoothUnavailable();
                })));
    }

    private void showLocationUnavailable() {
        add(Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split((activity, value) -> {
                    activity.showLocationUnavailable();
                })));
    }

    private void showPermissionDenied() {
        add(Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split((activity, value) -> {
                    activity.showPermissionDenied();
                })));
    }

    /**
     * startBonding, onNextClicked and the bond receiver all read the selection stored here, and
     * the view gets the serial text. Example: serial 123456 shows "№ 123 456", while null or a
     * missing serial shows the not-found text.
     */
    private void showSelectedDevice(ScannedDeviceItem selectedDevice) {
        this.selectedDevice = selectedDevice;

        add(Observable.just(selectedDevice)
                .map(d -> {
                    if (d != null && d.hasSerialNumber()) {
                        long id = d.getSerialNumber();
                        return String.format(Locale.getDefault(), "\u2116 %1$03d %2$03d", id / 1000, id % 1000);
                    } else {
                        return context.getString(R.string.activity_device_add_serial_not_found_text);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(deliverFirst())
                .subscribe(split(DeviceAdd2Activity::setSerial)));
    }

    private void beginScan() {
        startScan();
    }

    /**
     * Suspends the server first, so the state receiver keeps the current state on TURNING_OFF and
     * turns Bluetooth back on at STATE_OFF.
     */
    public void onPause() {
        gattServerManager.setSuspended(true);

        bluetoothAdapter.disable();
    }

    public void onCancel() {
        setState(ScanState.CS_READY_TO_SCAN);

        // A scan still running would find the device again, and a later Next would not restart it.
        cancelSubscriptions();

        showSelectedDevice(null);

        devices.clear();
    }

    /**
     * Stopping the scan means later results cannot move the state away from READY_TO_LINK; the
     * next Next then bonds with this device.
     */
    public void onDeviceSelected(ScannedDeviceItem device) {
        cancelSubscriptions();

        showSelectedDevice(device);

        setState(ScanState.CS_READY_TO_LINK);
    }
}
