/*
 * Edits the unit's security settings and the phone-side auto arm and auto disarm RSSI thresholds,
 * and lets the user change the emergency disarm PIN. onCreateView binds the controls and makes
 * this fragment the interpreter for the BLE-backed ones. loadItem then takes the device, places
 * the stored thresholds on the two range bars and links the bars so that one pulls the other along
 * when the arm index would pass the disarm index. It also subscribes to setting reads, PIN write
 * results, CAN data and threshold edits. Once loadData sees CONNECTED, refreshViews reloads every
 * control and requests the PIN. Threshold edits reach saveProperties through a debounced relay,
 * and PIN edits come back through onPinChanged.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble2.BaseBleConnection;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.dialog.PinDialog;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.ble.CANData;
import telvetor.mobicar2.library.models.ble.Setting;
import rx.subscriptions.CompositeSubscription;
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsBleSpinner;
import telvetor.mobicar2.library.views.range.RangeBar;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;
import telvetor.mobicar2.models.ble.Pin;

import com.jakewharton.rxrelay.PublishRelay;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SecurityManagementFragment extends InjectedFragment
        implements PinDialog.PinListener,
        SettingsBleCheckBox.CheckedValueInterpreter, SettingsBleSpinner.ValueInterpreter
{

    SettingsBleSpinner armReturnTimeSpinner;
    SettingsBleCheckBox slaveModeEnable;
    SettingsBleCheckBox masterModeEnable;
    SettingsBleCheckBox emergencyBrakingLightsBlink;
    SettingsBleCheckBox emergencyBrakingDoorsOpen;
    SettingsBleSpinner lockByDriveModeSpinner;
    SettingsBleCheckBox lockOnAlarmEnd;
    SettingsBleCheckBox lockOnAutostartBegin;
    SettingsBleCheckBox lockOnAutostartEnd;
    SettingsBleCheckBox unlockByParkMode;
    SettingsBleCheckBox unlockPriority;
    SettingsBleCheckBox immobilizer;
    SettingsBleCheckBox keyFobProtection;
    SettingsBleCheckBox autoArm;
    SettingsBleRangeBar autoArmRange;
    SettingsBleCheckBox autoDisarm;
    SettingsBleRangeBar autoDisarmRange;
    TextView pinCodeText;

    /**
     * Set by every loadItem call, possibly to null; refreshViews, saveProperties and onPinChanged
     * read it.
     */
    private DeviceImageCache connection;
    /**
     * The device's local properties; the range bar update listeners change this object in place
     * and push the same instance through phonePropertiesRelay.
     */
    private PhoneLocalProperties phoneProperties;
    /**
     * Setting ids read from integer resources: the emergency disarm PIN setting, and two bases for
     * the composite checkbox ids used in the codec methods.
     */
    private int disarmEmergPinValue;
    private int emergencyBrakingValue;
    private int handsfreeModeValue;

    @Inject VehicleDatabase dataStore;
    /**
     * Stays -1 until a PIN setting has been parsed; while it is -1, a tap on the PIN text opens
     * nothing.
     */
    private int pinCode = -1;

    private ArrayList<BleCallback> valueViews = new ArrayList<>();

    /**
     * Carries every threshold edit; loadItem subscribes to it with a 20 ms debounce, so a burst of
     * edits while dragging is saved once.
     */
    private PublishRelay<PhoneLocalProperties> phonePropertiesRelay = PublishRelay.create();

    public static SecurityManagementFragment newInstance(String title, int vehicleIconResId) {
        SecurityManagementFragment fragment = new SecurityManagementFragment();
        fragment.setTitle2(title, vehicleIconResId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_security_management, container, false);

        // Fills the @Inject field dataStore, which saveProperties needs later.
        App.getAppComponent().inject(this);

        armReturnTimeSpinner = (SettingsBleSpinner) view.findViewById(R.id.spn_arm_return_time_index);
        slaveModeEnable = (SettingsBleCheckBox) view.findViewById(R.id.scb_slave_mode_enable);
        masterModeEnable = (SettingsBleCheckBox) view.findViewById(R.id.scb_master_mode_enable);
        emergencyBrakingLightsBlink = (SettingsBleCheckBox) view.findViewById(R.id.scb_emergency_braking_lights_blink);
        emergencyBrakingDoorsOpen = (SettingsBleCheckBox) view.findViewById(R.id.scb_emergency_braking_doors_open);
        lockByDriveModeSpinner = (SettingsBleSpinner) view.findViewById(R.id.spn_lock_by_drive_mode);
        lockOnAlarmEnd = (SettingsBleCheckBox) view.findViewById(R.id.scb_lock_on_alarm_end);
        lockOnAutostartBegin = (SettingsBleCheckBox) view.findViewById(R.id.scb_lock_on_autostart_begin);
        lockOnAutostartEnd = (SettingsBleCheckBox) view.findViewById(R.id.scb_lock_on_autostart_end);
        unlockByParkMode = (SettingsBleCheckBox) view.findViewById(R.id.scb_unlock_by_park_mode);
        unlockPriority = (SettingsBleCheckBox) view.findViewById(R.id.scb_unlock_priority);
        immobilizer = (SettingsBleCheckBox) view.findViewById(R.id.scb_immobilizer);
        keyFobProtection = (SettingsBleCheckBox) view.findViewById(R.id.scb_key_fob_protection);
        autoArm = (SettingsBleCheckBox) view.findViewById(R.id.scb_auto_arm);
        autoArmRange = (SettingsBleRangeBar) view.findViewById(R.id.rb_auto_arm);
        autoDisarm = (SettingsBleCheckBox) view.findViewById(R.id.scb_auto_disarm);
        autoDisarmRange = (SettingsBleRangeBar) view.findViewById(R.id.rb_auto_disarm);

        pinCodeText = (TextView) view.findViewById(R.id.tv_pin_code);
        pinCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { if (pinCode != -1) { PinDialog.newInstance(pinCode).withTargetFragment(SecurityManagementFragment.this, 0).show(getFragmentManager(), "pin"); } }
        });

        disarmEmergPinValue = getResources().getInteger(R.integer.settings_DisarmEmergPinVal);
        emergencyBrakingValue = getResources().getInteger(R.integer.settings_EmergencyBraking);
        handsfreeModeValue = getResources().getInteger(R.integer.settings_HandsfreeMode);


        armReturnTimeSpinner.setValueInterpretationListener(this);
        valueViews.add(armReturnTimeSpinner);

        slaveModeEnable.setValueInterpretationListener(this);
        valueViews.add(slaveModeEnable);

        masterModeEnable.setValueInterpretationListener(this);
        valueViews.add(masterModeEnable);

        emergencyBrakingLightsBlink.setValueInterpretationListener(this);
        valueViews.add(emergencyBrakingLightsBlink);
        emergencyBrakingLightsBlink.addCheckedDependent(emergencyBrakingDoorsOpen);

        emergencyBrakingDoorsOpen.setValueInterpretationListener(this);
        valueViews.add(emergencyBrakingDoorsOpen);

        lockByDriveModeSpinner.setValueInterpretationListener(this);
        valueViews.add(lockByDriveModeSpinner);

        lockOnAlarmEnd.setValueInterpretationListener(this);
        valueViews.add(lockOnAlarmEnd);

        lockOnAutostartBegin.setValueInterpretationListener(this);
        valueViews.add(lockOnAutostartBegin);

        lockOnAutostartEnd.setValueInterpretationListener(this);
        valueViews.add(lockOnAutostartEnd);

        unlockByParkMode.setValueInterpretationListener(this);
        valueViews.add(unlockByParkMode);

        unlockPriority.setValueInterpretationListener(this);
        valueViews.add(unlockPriority);

        immobilizer.setValueInterpretationListener(this);
        valueViews.add(immobilizer);

        keyFobProtection.setValueInterpretationListener(this);
        valueViews.add(keyFobProtection);

        autoArm.setValueInterpretationListener(this);
        valueViews.add(autoArm);
        // The auto arm bar is not in valueViews and has no interpreter; its value reaches
        // phoneProperties only through the update listener below.
        autoArm.addCheckedDependent(autoArmRange);
        autoArmRange.setValueUpdateListener(new SettingsBleRangeBar.ValueUpdateListener() {
            @Override
            public void onValueUpdated(float value) {
                // Skipped until loadItem has set phoneProperties; the int cast truncates toward
                // zero, so -67.9 is stored as -67.
                if (phoneProperties != null) {
                    phoneProperties.setArmRSSIThreshold((int) value);
                    phonePropertiesRelay.call(phoneProperties);
                }
            }
        });
        autoArmRange.setDecButton((ImageButton) view.findViewById(R.id.ib_auto_arm_minus));
        autoArmRange.setIncButton((ImageButton) view.findViewById(R.id.ib_auto_arm_plus));

        autoDisarm.setValueInterpretationListener(this);
        valueViews.add(autoDisarm);
        autoDisarm.addCheckedDependent(autoDisarmRange);
        autoDisarmRange.setValueUpdateListener(new SettingsBleRangeBar.ValueUpdateListener() {
            @Override
            public void onValueUpdated(float value) {
                // Same path as the arm bar, but for the disarm threshold; both share the relay, so
                // arm and disarm edits are saved together.
                if (phoneProperties != null) {
                    phoneProperties.setDisarmRSSIThreshold((int) value);
                    phonePropertiesRelay.call(phoneProperties);
                }
            }
        });
        autoDisarmRange.setDecButton((ImageButton) view.findViewById(R.id.ib_auto_disarm_minus));
        autoDisarmRange.setIncButton((ImageButton) view.findViewById(R.id.ib_auto_disarm_plus));

        return view;
    }

    @Override
    protected void loadItem(DeviceImageCache connection, CompositeSubscription subscription) {
        this.connection = connection;

        // Stays disabled until a PIN setting arrives through the observeSettings subscription
        // below.
        pinCodeText.setEnabled(false);

        // With no device, none of the listeners or subscriptions below are installed, and
        // phoneProperties keeps its earlier value.
        if (connection == null) {
            return;
        }

        BaseBleConnection device = (BaseBleConnection) this.connection.getDevice();

        phoneProperties = device.getLocalProperties();

        // Earlier change listeners are detached while the stored thresholds are placed, so
        // positioning one bar cannot move or publish the other.
        autoArmRange.setOnRangeBarChangeListener(null);
        autoDisarmRange.setOnRangeBarChangeListener(null);
        autoArmRange.setSeekPinByValue(phoneProperties.getArmRSSIThreshold());
        autoDisarmRange.setSeekPinByValue(phoneProperties.getDisarmRSSIThreshold());
        autoArmRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeBarChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                          String leftPinValue, String rightPinValue) {
                // Keeps the arm index at or below the disarm index: moving arm to 7 while disarm
                // sits at 5 moves disarm to 7 and publishes the new disarm value.
                if (rightPinIndex > autoDisarmRange.getRightIndex()) {
                    autoDisarmRange.setSeekPinByIndex(rightPinIndex);
                    autoDisarmRange.publishValue();
                }
            }
        });
        autoDisarmRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeBarChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                          String leftPinValue, String rightPinValue) {
                // Mirror rule: moving disarm to 2 while arm sits at 4 pulls arm down to 2 and
                // publishes it.
                if (rightPinIndex < autoArmRange.getRightIndex()) {
                    autoArmRange.setSeekPinByIndex(rightPinIndex);
                    autoArmRange.publishValue();
                }
            }
        });

        // Takes only the PIN setting and debounces it by 100 ms, so repeated reports are handled
        // once, then switches to the main thread because pinCodeText is touched.
        addSubscription(device.observeSettings()
                .filter(setting -> setting.getId().equals(disarmEmergPinValue))
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setting -> {
                    pinCodeText.setEnabled(true);
                    byte[] pinBytes = setting.getValue();
                    try {
                        // A PIN that fails to parse is only logged, and pinCode keeps its previous
                        // value even though the text is already enabled.
                        Pin pin = Pin.getPin(pinBytes);
                        pinCode = pin.getPinCode();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                })
        );
        // Shows a toast for each PIN write result; an error in the stream shows its message, and
        // by Rx rules that ends this subscription.
        addSubscription(device.observeSettingWriteResult()
                .filter(writeResult -> writeResult.getId().equals(disarmEmergPinValue))
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(writeResult -> Toast.makeText(getActivity(), writeResult.isWritten() ?
                        R.string.pin_write_success_text : R.string.pin_write_error_text, Toast.LENGTH_SHORT).show(),
                throwable -> Toast.makeText(getActivity(), throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show())
        );

        // The RSSI from each CAN frame is shown on both bars as the current signal level.
        addSubscription(device.observeCanData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Action1<CANData>) this::updateRssi)
        );

        // Saving runs on the io scheduler, off the main thread, once 20 ms pass without a new
        // edit.
        addSubscription(phonePropertiesRelay
                .debounce(20, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(this::saveProperties)
        );

        autoArmRange.refresh();
        autoDisarmRange.refresh();
    }

    public void updateRssi(CANData canData) {
        int rssi = canData.getRssi();
        // One RSSI reading feeds both bars, so the user can compare it against both thresholds.
        autoArmRange.setCurrentLevel(rssi);
        autoDisarmRange.setCurrentLevel(rssi);
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState state) {
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            refreshViews();
        }
    }

    /**
     * Relies on loadItem having set connection. The PIN is requested after the controls, and its
     * reply comes back through the observeSettings subscription.
     */
    private void refreshViews() {
        for (BleCallback view : valueViews) {
            view.onReady();
        }
        connection.getDevice().requestSetting((short) disarmEmergPinValue);
    }

    private void saveProperties(PhoneLocalProperties properties) {
        // Stored under the connection's id, then applied to the device itself.
        dataStore.updateTagProperties(connection.getId(), properties);
        ((BaseBleConnection)connection.getDevice()).setProperties(properties);
    }

    // ids above the setting id select a variant or a single bit of the setting byte
    @Override
    public boolean decodeChecked(int id, byte[] value) {
        // The emergency braking byte acts as a level of 0, 1 or 2: the +1 variant reads checked
        // for any positive value and the +2 variant only for 0x02. So a byte of 0x02 shows both
        // checked, and 0x01 shows only the first.
        if (id == emergencyBrakingValue + (0x01 << 16)) {
            return value[0] > 0;
        }
        if (id == emergencyBrakingValue + (0x02 << 16)) {
            return value[0] == 0x02;
        }
        // Handsfree mode packs two flags into one byte, at bits 0x01 and 0x02.
        if (id == handsfreeModeValue + (0x01 << 16)) {
            return (value[0] & 0x01) > 0;
        }
        if (id == handsfreeModeValue + (0x02 << 16)) {
            return (value[0] & 0x02) > 0;
        }
        // Any other id is a plain flag that is checked only for 0x01.
        return value != null && value.length > 0 && value[0] == 0x01;
    }

    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        // Emergency braking writes whole levels and ignores the byte just read: checking +1 gives
        // 1, and checking +2 gives 2.
        if (id == emergencyBrakingValue + (0x01 << 16)) {
            return new byte[] {0x01};
        }
        if (id == emergencyBrakingValue + (0x02 << 16)) {
            return new byte[] {0x02};
        }
        if (id == handsfreeModeValue + (0x01 << 16)) {
            // Keeps the other handsfree bit: 0x02 becomes 0x03.
            return new byte[] {(byte)(value[0] | 0x01)};
        }
        if (id == handsfreeModeValue + (0x02 << 16)) {
            return new byte[] {(byte)(value[0] | 0x02)};
        }
        return new byte[] { 0x01 };
    }

    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        if (id == emergencyBrakingValue + (0x01 << 16)) {
            return new byte[] {0x00};
        }
        // Unchecking the +2 variant writes 1, so it falls back to the +1 state instead of turning
        // emergency braking off.
        if (id == emergencyBrakingValue + (0x02 << 16)) {
            return new byte[] {0x01};
        }
        if (id == handsfreeModeValue + (0x01 << 16)) {
            // Clears only this bit: 0x03 becomes 0x02.
            return new byte[] {(byte)(value[0] & ~0x01)};
        }
        if (id == handsfreeModeValue + (0x02 << 16)) {
            return new byte[] {(byte)(value[0] & ~0x02)};
        }
        return new byte[] { 0x00 };
    }

    @Override
    public byte[] encodeIndex(int id, int value) {
        // Only the low eight bits of the index are kept.
        return new byte[] {(byte)value};
    }

    @Override
    public int decodeIndex(int id, byte[] value) {
        // The signed byte makes stored 0x80..0xFF come back as -128..-1.
        return value[0];
    }


    @Override
    public void onPinChanged(String tag, int newPin) {
        // Written only while a device is loaded; the result comes back as a toast through the
        // observeSettingWriteResult subscription.
        if (connection != null) {
            if (tag.equals("pin")) {
                // The PIN is sent as a short, so only its low 16 bits reach the unit.
                connection.getDevice().writeSetting(new Setting(disarmEmergPinValue, (short)newPin));
            }
        }
    }
}
