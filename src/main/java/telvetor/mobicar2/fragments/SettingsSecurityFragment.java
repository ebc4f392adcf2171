package telvetor.mobicar2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import telvetor.mobicar2.R;

/**
 * Security settings screen that keeps the pin-on-start checkbox and the stored pin code
 * consistent.
 */
public class SettingsSecurityFragment extends android.support.v7.preference.f_2
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private CheckBoxPreference pinCheckBox;
    private Preference changePinPreference;
    private PinCodeListener pinCodeListener;
    private SharedPreferences preferences;

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.fragment_settings_security);
        pinCheckBox = (CheckBoxPreference) a(a(R.string.pref_check_pin_code_on_start));
        changePinPreference = a(a(R.string.pref_change_pin_code));
        changePinPreference.a(new Preference.c_2() {
            @Override
            public boolean a(Preference preference) {
                // Relies on pinCodeListener having been set in a(Context).
                pinCodeListener.requestPinCode();
                return true;
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(p());
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // The context must implement PinCodeListener. Otherwise the cast fails and is rethrown
            // naming the context.
            pinCodeListener = (SettingsSecurityFragment.PinCodeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void z() {
        super.z();
        // The checkbox is refreshed from the stored value, defaulting to unchecked, before change
        // listening starts.
        pinCheckBox.d(b().c().getBoolean(a(R.string.pref_check_pin_code_on_start), false));
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void A() {
        // Undoes the registration made in z(); keep the two paired.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.A();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(a(R.string.pref_check_pin_code_on_start))) {
            boolean checked = sharedPreferences.getBoolean(key, false);
            String pinCode = sharedPreferences.getString(a(R.string.pref_pin_code), null);
            // Turning the check on with no stored pin asks for one. Every other change to this key
            // removes the stored pin, including turning it on while a pin is already stored.
            if (checked && pinCode == null) {
                pinCodeListener.requestPinCode();
            } else {
                sharedPreferences.edit().putString(a(R.string.pref_pin_code), null).apply();
            }
        }
    }

    public interface PinCodeListener {
        void requestPinCode();
    }
}
