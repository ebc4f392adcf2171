/*
 * Builds the autostart settings screen, where each row is a BLE-bound control that reads and
 * writes one device setting, and converts between the device's bytes and what the rows show.
 * onCreateView finds the controls, makes this fragment their interpreter and collects them in
 * views. loadItem then binds every collected control to the device's connection, and loadData asks
 * each one to read again once the link is connected, both in the order the controls were added.
 * The cold, hot and battery thresholds each travel in one signed byte: a value that lies on its
 * range bar means the row is on, and the same value moved off the bar by 0x80 means it is off, so
 * turning a row off and on again keeps its threshold.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsBleSpinner;
import telvetor.mobicar2.library.views.ShortValueListener;

import rx.subscriptions.CompositeSubscription;

/**
 * Fragment with autostart parameters.
 */
public class AutostartParametersFragment extends InjectedFragment implements
        SettingsBleCheckBox.CheckedValueInterpreter,
        SettingsBleRangeBar.RangeValueInterpreter,
        SettingsBleSpinner.ValueInterpreter {

    /** Autostart features UI elements. */
    SettingsBleRangeBar coldRangeBar;
    SettingsBleCheckBox coldCheckBox;
    TextView coldSubtitle;
    SettingsBleRangeBar hotRangeBar;
    SettingsBleCheckBox hotCheckBox;
    TextView hotSubtitle;
    SettingsBleRangeBar voltageRangeBar;
    SettingsBleCheckBox voltageCheckBox;
    TextView voltageSubtitle;

    /** Common autostart parameters. */
    SettingsBleSpinner turboTimerSpinner;
    SettingsBleSpinner pitStopSpinner;

    /** Extended autostart parameters. */
    SettingsBleCheckBox stopByDisarmCheckBox;
    SettingsBleSpinner setReadyModeSpinner;
    SettingsBleSpinner supportMinutesSpinner;
    SettingsBleCheckBox clearReadyModeCheckBox;

    /**
     * Read from resources in onCreateView, so encodeIndex and decodeIndex must not run for the
     * ready-minutes setting before the view has been created.
     */
    private int[] supportMinutesValues;

    /**
     * Setting ids read from integer resources in onCreate. The interpreter methods tell which row
     * is asking by comparing the id they receive with these; the cold and hot rows use
     * autostartTemperature plus 65536 and autostartTemperature plus 131072.
     */
    private int autostartTemperature;
    private int autostartBatteryLevel;
    private int readyMinutes;

    /** Ble views. */
    private ArrayList<BleCallback> views = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autostartTemperature = getResources().getInteger(R.integer.settings_AutostartTemperature);
        autostartBatteryLevel = getResources().getInteger(R.integer.settings_AutostartBatteryLevel);
        readyMinutes = getResources().getInteger(R.integer.settings_ReadyMinutes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_autostart_parameters, container, false);
        // A view made again (as on return from the back stack) lists only its own controls.
        views.clear();

        //bind autostart parameters after the root fragment's view is created
        coldRangeBar = (SettingsBleRangeBar) root.findViewById(R.id.rangebar_cold);
        coldCheckBox = (SettingsBleCheckBox) root.findViewById(R.id.scb_temperature_cold);
        coldSubtitle = (TextView) root.findViewById(R.id.tv_cold_subtitle);
        hotRangeBar = (SettingsBleRangeBar) root.findViewById(R.id.rangebar_hot);
        hotCheckBox = (SettingsBleCheckBox) root.findViewById(R.id.scb_temperature_hot);
        hotSubtitle = (TextView) root.findViewById(R.id.tv_hot_subtitle);
        voltageRangeBar = (SettingsBleRangeBar) root.findViewById(R.id.rangebar_voltage);
        voltageCheckBox = (SettingsBleCheckBox) root.findViewById(R.id.scb_voltage);
        voltageSubtitle = (TextView) root.findViewById(R.id.tv_voltage_subtitle);

        turboTimerSpinner = (SettingsBleSpinner) root.findViewById(R.id.spn_turbo_timer);
        pitStopSpinner = (SettingsBleSpinner) root.findViewById(R.id.spn_pit_stop);

        stopByDisarmCheckBox = (SettingsBleCheckBox) root.findViewById(R.id.scb_stop_by_disarm);
        setReadyModeSpinner = (SettingsBleSpinner) root.findViewById(R.id.spn_set_ready_mode);
        supportMinutesSpinner = (SettingsBleSpinner) root.findViewById(R.id.spn_support_minutes);
        clearReadyModeCheckBox = (SettingsBleCheckBox) root.findViewById(R.id.scb_clr_ready_mode);

        supportMinutesValues = getResources().getIntArray(R.array.settings_values_support_minutes);

        //////////////////////////////////////////////////
        // setting up interpreters and dependencies
        //////////////////////////////////////////////////

        //cold range
        coldRangeBar.setDecButton((ImageButton) root.findViewById(R.id.ibtn_cold_minus));
        coldRangeBar.setIncButton((ImageButton) root.findViewById(R.id.ibtn_cold_plus));
        coldRangeBar.setValueInterpretationListener(this);
        // Adding a control to views is what gets it bound in loadItem and read again in loadData;
        // a control that is found here but not added is never bound.
        views.add(coldRangeBar);

        coldCheckBox.setValueInterpretationListener(this);
        views.add(coldCheckBox);
        coldCheckBox.addCheckedDependent(coldRangeBar);
        // The subtitle wording follows the sign of the bar's right value: 5 picks the "higher"
        // string, while 0 or -10 picks the "lower" one, and the value itself is passed as the
        // format argument.
        coldRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            float upperTemp = rangeBar.getRightValue();
            if (upperTemp > 0) {
                coldSubtitle.setText(getString(R.string.fragment_autostart_text_temperature_higher, upperTemp));
            } else {
                coldSubtitle.setText(getString(R.string.fragment_autostart_text_temperature_lower, upperTemp));
            }
        });
        //hot range
        hotRangeBar.setDecButton((ImageButton) root.findViewById(R.id.ibtn_hot_minus));
        hotRangeBar.setIncButton((ImageButton) root.findViewById(R.id.ibtn_hot_plus));
        hotRangeBar.setValueInterpretationListener(this);
        views.add(hotRangeBar);

        hotCheckBox.setValueInterpretationListener(this);
        views.add(hotCheckBox);
        hotCheckBox.addCheckedDependent(hotRangeBar);
        hotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //nothing
            }
        });
        // Same rule as the cold subtitle: a positive right value picks "higher", and zero or below
        // picks "lower".
        hotRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            float upperTemp = rangeBar.getRightValue();
            if (upperTemp > 0) {
                hotSubtitle.setText(getString(R.string.fragment_autostart_text_temperature_higher, upperTemp));
            } else {
                hotSubtitle.setText(getString(R.string.fragment_autostart_text_temperature_lower, upperTemp));
            }
        });
        // Cold and hot are one AutostartTemperature byte: after either writes it, all four read it again.
        ShortValueListener temperatureWritten = settingId -> coldCheckBox.onReady();
        coldCheckBox.setOnSettingUpdateListener(temperatureWritten);
        coldRangeBar.setOnSettingUpdateListener(temperatureWritten);
        hotCheckBox.setOnSettingUpdateListener(temperatureWritten);
        hotRangeBar.setOnSettingUpdateListener(temperatureWritten);

        //voltage range
        voltageRangeBar.setDecButton((ImageButton) root.findViewById(R.id.ibtn_voltage_minus));
        voltageRangeBar.setIncButton((ImageButton) root.findViewById(R.id.ibtn_voltage_plus));
        voltageRangeBar.setValueInterpretationListener(this);
        views.add(voltageRangeBar);

        voltageCheckBox.setValueInterpretationListener(this);
        views.add(voltageCheckBox);
        voltageCheckBox.addCheckedDependent(voltageRangeBar);
        // The voltage subtitle always uses the "lower" string, whatever the bar's right value is.
        voltageRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue)
                -> voltageSubtitle.setText(getString(R.string.fragment_autostart_text_voltage_lower, rangeBar.getRightValue())));

        turboTimerSpinner.setValueInterpretationListener(this);
        views.add(turboTimerSpinner);

        pitStopSpinner.setValueInterpretationListener(this);
        views.add(pitStopSpinner);

        stopByDisarmCheckBox.setValueInterpretationListener(this);
        views.add(stopByDisarmCheckBox);

        setReadyModeSpinner.setValueInterpretationListener(this);
        views.add(setReadyModeSpinner);

        supportMinutesSpinner.setValueInterpretationListener(this);
        views.add(supportMinutesSpinner);

        clearReadyModeCheckBox.setValueInterpretationListener(this);
        views.add(clearReadyModeCheckBox);

        return root;
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {
        // Only the CONNECTED state triggers a read; any other state leaves the rows as they are.
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            refreshViews();
        }
    }

    @Override
    protected void loadItem(DeviceImageCache item, CompositeSubscription subscriptions) {
        // With no item or no device, nothing is bound and the rows keep whatever they last showed.
        if (item != null && item.getDevice() != null) {
            bindAll(subscriptions, item.getDevice());
        }
    }

    /**
     * Every control receives the same subscriptions container from the caller, together with the
     * same connection.
     */
    private void bindAll(CompositeSubscription subscriptions, BleConnection connection) {
        for (BleCallback view : views) {
            view.onDeviceUpdated(subscriptions, connection);
        }
    }

    /**
     * Calls each control's onReady in the order it was added; before onCreateView has run, views
     * is empty and nothing happens.
     */
    public void refreshViews() {
        for (BleCallback view : views) {
            view.onReady();
        }
    }

    /**
     * For the three threshold ids, the switch is on exactly when the stored byte lies on its bar.
     * The battery byte is in tenths of a volt, so 120 is tested as 12.0. Any other id reads as on
     * whenever its first byte is non-zero.
     */
    @Override
    public boolean decodeChecked(int id, byte[] value) {
        //convert available values to switch status
        if (id == autostartTemperature + 65536) {
            return isInRange(coldRangeBar, value[0]);
        } else if (id == autostartTemperature + 131072) {
            return isInRange(hotRangeBar, value[0]);
        } else if (id == autostartBatteryLevel) {
            return isInRange(voltageRangeBar, ((float) value[0] / 10));
        }
        else return value[0] != 0x00;

    }

    /**
     * Turns a row on from the byte it holds now. A byte already on the bar is kept, and one moved
     * off the bar is shifted back. Adding 0x80 to a byte wraps modulo 256, so it undoes the
     * subtraction made in encodeUnchecked. Example for cold, if the bar holds -20 but not 108: the
     * off-state byte 108 plus 0x80 wraps to -20, which is written back. If neither form lies on
     * the bar, a default is written instead.
     */
    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        if (id == autostartTemperature + 65536) { //cold
            byte v = value[0];
            if (!isInRange(coldRangeBar, value[0])) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(coldRangeBar, v)) { //save value
                return new byte[]{v};
            } else { //load default value
                return new byte[]{0x00};
            }
        } else if (id == autostartTemperature + 131072) { //hot
            byte v = value[0];
            if (!isInRange(hotRangeBar, value[0])) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(hotRangeBar, v)) { //save value
                return new byte[]{v};
            } else { //load default value
                // The hot default byte 0x28 equals the 40 that decodeValue falls back to for hot.
                return new byte[]{0x28};
            }
        } else if (id == autostartBatteryLevel) { //battery
            byte v = value[0];
            if (!isInRange(voltageRangeBar, (float) value[0] / 10)) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(voltageRangeBar, ((float) v) / 10)) { //save value
                return new byte[]{v};
            } else { //load default value
                // The battery default is the bar's minimum in tenths; for example, a minimum of
                // 11.5 writes 115.
                return new byte[]{(byte) (voltageRangeBar.getMinValue() * 10)};
            }
        }

        // Any other id is treated as a plain flag, so 1 is written when checked, which
        // decodeChecked reads back as on because it is non-zero.
        return new byte[]{0x01};
    }

    /**
     * Moves an on-bar value off the bar by subtracting 0x80 (cold -20 becomes 108), so the
     * threshold can be recovered later. A value that is already off is returned as the same array,
     * and any other id writes 0.
     */
    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        if (id == autostartTemperature + 65536) { //cold
            if (isInRange(coldRangeBar, value[0])) {
                return new byte[]{(byte) (value[0] - 0x80)};
            } else {
                return value;
            }
        } else if (id == autostartTemperature + 131072) { //hot
            if (isInRange(hotRangeBar, value[0])) {
                return new byte[]{(byte) (value[0] - 0x80)};
            } else {
                return value;
            }
        } else if (id == autostartBatteryLevel) { //battery
            if (isInRange(voltageRangeBar, ((float) value[0]) / 10)) {
                return new byte[]{(byte) (value[0] - 0x80)};
            } else {
                return value;
            }
        }

        return new byte[]{0x00};
    }

    /**
     * Turns bar positions into bytes. Temperatures are cast, which truncates toward zero (-12.6
     * becomes -12), and battery volts are stored in tenths (12.5 becomes 125). Any other id writes
     * 0.
     */
    @Override
    public byte[] encodeValue(int id, float value, byte[] previousValue) {
        if (id == autostartTemperature + 65536) { //cold
            return new byte[] {(byte) value};
        } else if (id == autostartTemperature + 131072) { // hot
            return new byte[] {(byte) value};
        } else if (id == autostartBatteryLevel) { //battery
            return new byte[] {(byte) (value * 10)};
        }

        return new byte[] {0x00};
    }

    /**
     * Mirrors encodeChecked so that a row that is off still shows its saved threshold: an off-bar
     * byte is shifted back by 0x80 before it is read. If neither form lies on the bar, the bar
     * gets 0 for cold, 40 for hot or its own minimum for battery. Battery bytes are divided by 10,
     * so 120 shows 12.0.
     */
    @Override
    public float decodeValue(int id, byte[] value) {
        //check if value is a sign byte converted from switch status
        if (id == autostartTemperature + 65536) {
            byte v = value[0];
            if (!isInRange(coldRangeBar, value[0])) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(coldRangeBar, v)) { //save value
                return v;
            } else { //return default value
                return 0;
            }
        } else if (id == autostartTemperature + 131072) {
            byte v = value[0];
            if (!isInRange(hotRangeBar, value[0])) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(hotRangeBar, v)) { //save value
                return v;
            } else { //return default value
                return 40;
            }
        } else if (id == autostartBatteryLevel) {
            byte v = value[0];
            if (!isInRange(voltageRangeBar, ((float) v) / 10)) { //convert available value to sign byte
                v += 0x80;
            }
            if (isInRange(voltageRangeBar, ((float) v) / 10)) { //save value
                return ((float) v) / 10;
            } else { //return default value
                return voltageRangeBar.getMinValue();
            }
        }

        return 0;
    }

    /**
     * The value is passed as both the left and right end, so a single value is tested against the
     * bar. As every caller reads it, true means the value lies on the bar (a row that is on); a
     * value moved off the bar by 0x80 is a row that is off.
     */
    private boolean isInRange(SettingsBleRangeBar view, float value) {
        return view.isInRange(value, value);
    }

    /**
     * For ready minutes, the spinner position is mapped through supportMinutesValues, so the
     * device receives the minute count rather than the position; an index outside that array
     * throws. Other spinners send the position itself as the byte.
     */
    @Override
    public byte[] encodeIndex(int id, int index) {
        if (id == readyMinutes) {
            return new byte[]{(byte) supportMinutesValues[index]};
        }
        return new byte[]{(byte) index};
    }

    /**
     * Reverses encodeIndex with a linear search; a ready-minutes byte that is not found in
     * supportMinutesValues selects position 0. Other spinners take the byte itself as the
     * position.
     */
    @Override
    public int decodeIndex(int id, byte[] value) {
        if (id == readyMinutes) {
            for (int i = 0; i < supportMinutesValues.length; i++) {
                if (value[0] == supportMinutesValues[i]) {
                    return i;
                }
            }
            return 0;
        }

        return value[0];
    }

}
