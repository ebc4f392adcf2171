/*
 * Edits four motion sensor settings; each has a checkbox and a level bar that share one setting
 * byte, where bit 7 turns the sensor off and the low seven bits hold the level. onCreateView binds
 * the controls and makes this fragment the interpreter for all eight BLE-backed controls. It also
 * ties each bar to its checkbox as a checked dependent and keeps each bar's subtitle on the label
 * at its index. The shock notify and shock alarm bars are linked, so a user move that would put
 * the alarm index above the notify index pulls the other bar along. Once loadData sees CONNECTED,
 * refreshViews calls onReady on every control.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import rx.subscriptions.CompositeSubscription;
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;

public class SensorsSensitivityFragment extends InjectedFragment
        implements SettingsBleCheckBox.CheckedValueInterpreter,
        SettingsBleRangeBar.RangeValueInterpreter {

    private SettingsBleCheckBox shockNotifyCheckBox;
    private SettingsBleCheckBox shockAlarmCheckBox;
    private SettingsBleCheckBox tiltAlarmCheckBox;
    private SettingsBleCheckBox motionAlarmCheckBox;
    private SettingsBleRangeBar shockNotifyRange;
    private TextView shockNotifySubtitle;
    private SettingsBleRangeBar shockAlarmRange;
    private TextView shockAlarmSubtitle;
    private SettingsBleRangeBar tiltAlarmRange;
    private TextView tiltAlarmSubtitle;
    private SettingsBleRangeBar motionAlarmRange;
    private TextView motionAlarmSubtitle;

    /**
     * Label lists indexed by a bar's right pin index: the shock bars use the first, the tilt and
     * motion bars the second. Each bar's index range must therefore fit its list.
     */
    private String[] shockLabels;
    private String[] tiltMotionLabels;

    /**
     * Every control that reloads on connection: four checkboxes and four bars, walked by
     * refreshViews.
     */
    private ArrayList<BleCallback> valueViews = new ArrayList<>();

    private DeviceImageCache connection;


    public static SensorsSensitivityFragment newInstance(String title, int vehicleIconResId) {
        SensorsSensitivityFragment fragment = new SensorsSensitivityFragment();
        fragment.setTitle2(title, vehicleIconResId);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sensors_sensitivity, container, false);
        // A view made again (as on return from the back stack) lists only its own controls.
        valueViews.clear();

        shockNotifyCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_shock_notify);
        shockAlarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_shock_alarm);
        tiltAlarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_tilt_alarm);
        motionAlarmCheckBox = (SettingsBleCheckBox) view.findViewById(R.id.scb_motion_alarm);

        shockNotifyRange = (SettingsBleRangeBar) view.findViewById(R.id.rangebar_shock_notify);
        shockAlarmRange = (SettingsBleRangeBar) view.findViewById(R.id.rangebar_shock_alarm);
        tiltAlarmRange = (SettingsBleRangeBar) view.findViewById(R.id.rangebar_tilt_alarm);
        motionAlarmRange = (SettingsBleRangeBar) view.findViewById(R.id.rangebar_motion_alarm);

        shockNotifySubtitle = (TextView) view.findViewById(R.id.tv_shock_notify_subtitle);
        shockAlarmSubtitle = (TextView) view.findViewById(R.id.tv_shock_alarm_subtitle);
        tiltAlarmSubtitle = (TextView) view.findViewById(R.id.tv_tilt_alarm_subtitle);
        motionAlarmSubtitle = (TextView) view.findViewById(R.id.tv_motion_alarm_subtitle);

        shockLabels = getResources().getStringArray(R.array.simple_graduation_list_8);
        tiltMotionLabels = getResources().getStringArray(R.array.simple_graduation_list_9);


        shockNotifyCheckBox.setValueInterpretationListener(this);
        valueViews.add(shockNotifyCheckBox);
        shockNotifyCheckBox.addCheckedDependent(shockNotifyRange);

        shockAlarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(shockAlarmCheckBox);
        shockAlarmCheckBox.addCheckedDependent(shockAlarmRange);

        tiltAlarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(tiltAlarmCheckBox);
        tiltAlarmCheckBox.addCheckedDependent(tiltAlarmRange);

        motionAlarmCheckBox.setValueInterpretationListener(this);
        valueViews.add(motionAlarmCheckBox);
        motionAlarmCheckBox.addCheckedDependent(motionAlarmRange);

        shockNotifyRange.setValueInterpretationListener(this);
        valueViews.add(shockNotifyRange);
        shockNotifyRange.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            shockNotifySubtitle.setText(shockLabels[rightPinIndex]);
            // Keeps the notify index at or above the alarm index. For example, moving notify to 2
            // while alarm is at 4 pulls alarm to 2 and publishes it. A value read from the unit is
            // only shown.
            if (!shockNotifyRange.isShowingReadValue() && rightPinIndex < shockAlarmRange.getRightIndex()) {
                shockAlarmRange.setSeekPinByIndex(rightPinIndex);
                shockAlarmSubtitle.setText(shockLabels[rightPinIndex]);
                shockAlarmRange.publishValue();
            }
        });

        shockAlarmRange.setValueInterpretationListener(this);
        valueViews.add(shockAlarmRange);
        shockAlarmRange.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            shockAlarmSubtitle.setText(shockLabels[rightPinIndex]);
            // Mirror of the notify rule: moving alarm to 5 while notify is at 3 pushes notify up
            // to 5, updates its subtitle and publishes it. A value read from the unit is only
            // shown.
            if (!shockAlarmRange.isShowingReadValue() && rightPinIndex > shockNotifyRange.getRightIndex()) {
                shockNotifyRange.setSeekPinByIndex(rightPinIndex);
                shockNotifySubtitle.setText(shockLabels[rightPinIndex]);
                shockNotifyRange.publishValue();
            }
        });

        tiltAlarmRange.setValueInterpretationListener(this);
        valueViews.add(tiltAlarmRange);
        // The tilt and motion bars only update their subtitle; no other bar is linked to them.
        tiltAlarmRange.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> tiltAlarmSubtitle.setText(tiltMotionLabels[rightPinIndex]));

        motionAlarmRange.setValueInterpretationListener(this);
        valueViews.add(motionAlarmRange);
        motionAlarmRange.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> motionAlarmSubtitle.setText(tiltMotionLabels[rightPinIndex]));

        return view;
    }

    @Override
    protected void loadItem(DeviceImageCache connection, CompositeSubscription subscription) {
        // Only stores the reference; no subscriptions are added here.
        this.connection = connection;
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState state) {
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            refreshViews();
        }
    }

    private void refreshViews() {
        for (BleCallback view : valueViews) {
            view.onReady();
        }
    }


    // bit 7 set means the sensor is disabled, the lower bits hold the level
    @Override
    public boolean decodeChecked(int id, byte[] value) {
        // 0x85 reads as unchecked and 0x05 as checked; the level bits do not matter.
        return (byte)(value[0] & 0x80) == 0;
    }

    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        // Clears bit 7 and keeps the level: 0x85 becomes 0x05.
        return new byte[] { (byte)(value[0] & (byte)0x7f)};
    }

    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        // Sets bit 7 and keeps the level: 0x05 becomes 0x85, so the chosen level survives while
        // the sensor is off.
        return new byte[] { (byte)(value[0] | 0x80)};
    }

    @Override
    public byte[] encodeValue(int id, float value, byte[] orig) {
        byte[] result = new byte[1];
        // The new level fills the low bits, and bit 7 is copied from the byte just read: level 6
        // with orig 0x83 gives 0x86. The float is truncated, so 6.9 writes 6.
        result[0] = (byte)((byte)value | (byte)(orig[0] & 0x80));
        return result;
    }

    @Override
    public float decodeValue(int id, byte[] value) {
        // Masking off bit 7 gives the level whether the sensor is on or off: 0x86 decodes to 6.0.
        return (byte)(value[0] & 0x7f);
    }
}
