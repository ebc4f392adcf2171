/*
 * Shows the unit's light indication settings as BLE-backed checkboxes and one spinner, and
 * converts each control's value to and from the setting bytes. onCreateView finds the seven
 * controls, makes this fragment their value interpreter and collects them in valueViews. When
 * loadData reports CONNECTED, refreshViews calls onReady on each of them. Ids made from the
 * illumination mode setting id plus 0x10000 or 0x20000 address bits 0x01 and 0x02 of one shared
 * byte. Every other checkbox id is a plain one-byte flag, and spinner indexes map straight to one
 * byte.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import rx.subscriptions.CompositeSubscription;
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleSpinner;

public class LightsIndicationFragment extends InjectedFragment
        implements SettingsBleCheckBox.CheckedValueInterpreter, SettingsBleSpinner.ValueInterpreter {

    private SettingsBleCheckBox armCheckBox;
    private SettingsBleCheckBox disarmCheckBox;
    private SettingsBleCheckBox alarmCheckBox;
    private SettingsBleCheckBox shockNotifyCheckBox;
    private SettingsBleCheckBox illuminationArmCheckBox;
    private SettingsBleCheckBox illuminationDisarmCheckBox;
    private SettingsBleSpinner autostartModeSpinner;

    /**
     * Every control that must reload when the unit connects, in the order set up in onCreateView;
     * refreshViews walks this list.
     */
    private ArrayList<BleCallback> valueViews = new ArrayList<>();

    /**
     * Setting id read from an integer resource; the codec methods add 0x10000 or 0x20000 to it to
     * tell the two bit-addressed ids apart.
     */
    private int illuminationMode;


    public static LightsIndicationFragment newInstance(String title, int vehicleIconResId) {
        LightsIndicationFragment fragment = new LightsIndicationFragment();
        fragment.setTitle2(title, vehicleIconResId);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_lights_indication, container, false);
        // A view made again (as on return from the back stack) lists only its own controls.
        valueViews.clear();

        armCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_arm);
        disarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_disarm);
        alarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_alarm);
        shockNotifyCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_shock_notify);
        autostartModeSpinner = (SettingsBleSpinner) view.findViewById(R.id.spn_lights_autostart_mode);

        illuminationArmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_illumination_mode_arm);
        illuminationDisarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_lights_illumination_mode_disarm);

        illuminationMode = getResources().getInteger(R.integer.settings_IlluminationMode);

        armCheckBox.setValueInterpretationListener(this);
        valueViews.add(armCheckBox);

        disarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(disarmCheckBox);

        alarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(alarmCheckBox);

        shockNotifyCheckBox.setValueInterpretationListener(this);
        valueViews.add(shockNotifyCheckBox);

        autostartModeSpinner.setValueInterpretationListener(this);
        valueViews.add(autostartModeSpinner);

        illuminationArmCheckBox.setValueInterpretationListener(this);
        valueViews.add(illuminationArmCheckBox);

        illuminationDisarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(illuminationDisarmCheckBox);

        return view;
    }

    /**
     * Left empty: this screen keeps no device reference and adds no subscriptions.
     */
    @Override
    protected void loadItem(DeviceImageCache connection, CompositeSubscription subscription) {
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState state) {
        // Any other connection state leaves the controls as they are.
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            refreshViews();
        }
    }

    private void refreshViews() {
        for (BleCallback view : valueViews) {
            view.onReady();
        }
    }


    // ids above the setting id select a single bit of the illumination mode byte
    @Override
    public boolean decodeChecked(int id, byte[] value) {
        // 0x01 << 16 is 0x10000, so with an illumination id of, say, 40 this branch matches id
        // 65576 and reads only bit 0x01.
        if (id == illuminationMode + (0x01 << 16)) {
            return (value[0] & 0x01) > 0;
        }
        if (id == illuminationMode + (0x02 << 16)) {
            return (value[0] & 0x02) > 0;
        }
        // Plain flag: only a first byte equal to 0x01 reads as checked; a null or empty array, or
        // any other value, reads as unchecked.
        return value != null && value.length > 0 && value[0] == 0x01;
    }

    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        if (id == illuminationMode + (0x01 << 16)) {
            // Sets one bit and keeps the rest of the byte just read: with value[0] = 0x02 this
            // branch returns 0x03, so the other illumination bit survives.
            return new byte[] {(byte)(value[0] | 0x01)};
        }
        if (id == illuminationMode + (0x02 << 16)) {
            return new byte[] {(byte)(value[0] | 0x02)};
        }
        // Any other id writes a fresh one-byte flag and ignores the given value.
        return new byte[] { 0x01 };
    }

    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        if (id == illuminationMode + (0x01 << 16)) {
            // Clears only the addressed bit: 0x03 through this branch becomes 0x02.
            return new byte[] {(byte)(value[0] & ~0x01)};
        }
        if (id == illuminationMode + (0x02 << 16)) {
            return new byte[] {(byte)(value[0] & ~0x02)};
        }
        return new byte[] { 0x00 };
    }

    @Override
    public byte[] encodeIndex(int id, int value) {
        // Only the low eight bits of the spinner index are kept; index 5 becomes 0x05.
        return new byte[] {(byte)value};
    }

    @Override
    public int decodeIndex(int id, byte[] value) {
        // The byte is signed, so a stored 0x80..0xFF comes back as an index from -128 to -1.
        return value[0];
    }

}
