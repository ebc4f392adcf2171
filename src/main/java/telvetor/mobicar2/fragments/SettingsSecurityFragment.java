/*
 * Security settings screen with a check box that turns a pin check at start-up on or off, and an
 * entry that asks the host to set a new pin. The host supplies PinCodeListener in onAttach().
 * onResume() loads the check box state and starts listening for preference changes, and onPause()
 * stops listening. When the check preference changes and no pin is stored, the same request as the
 * change-pin entry is made.
 */
package telvetor.mobicar2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import telvetor.mobicar2.R;

public class SettingsSecurityFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private CheckBoxPreference pinCheckBox;
    private Preference changePinPreference;
    private PinCodeListener pinCodeListener;
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_settings_security);
        // The keys come from string resources and must match those in the preference XML, or the
        // lookups find nothing.
        pinCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_check_pin_code_on_start));
        changePinPreference = findPreference(getString(R.string.pref_change_pin_code));
        changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Relies on pinCodeListener having been set in onAttach(Context).
                pinCodeListener.requestPinCode();
                return true;
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement PinCodeListener, attaching fails with a message
            // naming the host.
            pinCodeListener = (SettingsSecurityFragment.PinCodeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the box shows the stored value, treating a missing value as
        // unchecked.
        pinCheckBox.setChecked(getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.pref_check_pin_code_on_start), false));
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume(); keep the two paired.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the pin-check key is handled; every other key is ignored.
        if (key.equals(getString(R.string.pref_check_pin_code_on_start))) {
            boolean checked = sharedPreferences.getBoolean(key, false);
            String pinCode = sharedPreferences.getString(getString(R.string.pref_pin_code), null);
            // Turning the check on with no stored pin asks for one. Turning it off removes the
            // stored pin; turning it on keeps a pin that is already stored.
            if (checked && pinCode == null) {
                pinCodeListener.requestPinCode();
            } else if (!checked) {
                sharedPreferences.edit().putString(getString(R.string.pref_pin_code), null).apply();
            }
        }
    }

    /**
     * Called both from the change-pin entry and when the check is turned on with no stored pin.
     */
    public interface PinCodeListener {
        void requestPinCode();
    }
}
