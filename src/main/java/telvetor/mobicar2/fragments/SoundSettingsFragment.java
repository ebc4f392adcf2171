/*
 * Shows two checkbox settings of the vehicle unit, one to disable sounds and one for notification,
 * and reads and writes their values as a single byte. Once the connection reports CONNECTED, each
 * checkbox is told onReady. scb_notify is registered as an unchecked dependent of scb_disable.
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
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;

import rx.subscriptions.CompositeSubscription;

public class SoundSettingsFragment extends InjectedFragment implements SettingsBleCheckBox.CheckedValueInterpreter {

    private SettingsBleCheckBox scb_disable, scb_notify;
    /**
     * Checkboxes that get onReady on each connect.
     */
    private ArrayList<BleCallback> checkBoxes = new ArrayList<BleCallback>();

    public SoundSettingsFragment() {
    }

    /**
     * Builds the fragment and sets its title and image through setTitle2.
     */
    public static SoundSettingsFragment newInstance(String title, int imageId) {

        SoundSettingsFragment settingFragment = new SoundSettingsFragment();
        settingFragment.setTitle2(title, imageId);

        return settingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_settings_sound, container, false);

        scb_disable = view.findViewById(R.id.scb_sounds_disable);
        scb_notify = view.findViewById(R.id.scb_notify);

        scb_disable.setValueInterpretationListener(this);
        checkBoxes.add(scb_disable);

        scb_notify.setValueInterpretationListener(this);
        scb_disable.addUncheckedDependent(scb_notify);
        checkBoxes.add(scb_notify);

        return view;
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {

        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            refreshCheckBoxes();
        }
    }

    private void refreshCheckBoxes() {
        for (BleCallback checkBox : checkBoxes) {
            checkBox.onReady();
        }
    }

    /**
     * Decodes the checked state received from the vehicle: checked when the first byte is 1.
     */
    @Override
    public boolean decodeChecked(int id, byte[] value) {

        // Null or empty values read as unchecked, and only a first byte of exactly 1 counts as
        // checked: {1} is on, while {0} and {2} are off.
        return value != null &&
                value.length > 0 &&
                value[0] == 1;
    }

    /**
     * Encodes the checked state to save it in the vehicle.
     */
    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        // Always the single byte 1, which decodeChecked reads as checked.
        return new byte[]{1};
    }

    /**
     * Encodes the unchecked state to save it in the vehicle.
     *
     * @see #encodeChecked(int, byte[])
     */
    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        return new byte[]{0};
    }

    /**
     * No streams are subscribed here; the checkboxes are driven through onReady.
     */
    @Override
    protected void loadItem(DeviceImageCache carConnection, CompositeSubscription subscriptions) {

    }
}
