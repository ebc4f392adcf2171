package telvetor.mobicar2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.library.base.AppActivity;
import telvetor.mobicar2.library.dialog.PinDialog;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.utils.AppUtils;

/**
 * Asks for the app's PIN and opens the app when it is right. Opened with "extra_pin_code" it sets
 * a new PIN (entered twice) or, when one is stored, changes it through PinDialog.
 */
public class PinCodeActivity extends AppActivity implements PinDialog.PinListener {

    public static final String EXTRA_PIN_CODE = "extra_pin_code";

    @Inject
    DeviceManager dataManager;

    private EditText pinField;
    private TextView promptText;
    private boolean settingPin;
    // The first entry of a new PIN, waiting for its repetition
    private String newPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getAppComponent().inject(this);
        setContentView(R.layout.activity_pin_code);

        pinField = (EditText) findViewById(R.id.et_pin_code);
        promptText = (TextView) findViewById(R.id.tv_pin_prompt);
        findViewById(R.id.btn_pin_ok).setOnClickListener(v -> onPinEntered(pinField.getText().toString()));

        settingPin = getIntent().hasExtra(EXTRA_PIN_CODE);
        String pinCode = AppUtils.getPinCode(this);
        if (settingPin && pinCode != null) {
            // PinDialog checks the old PIN and the length; the screen closes with the dialog.
            findViewById(R.id.ll_pin_form).setVisibility(android.view.View.INVISIBLE);
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    if (f instanceof PinDialog && !isChangingConfigurations()) finish();
                }
            }, false);
            if (savedInstanceState == null) {
                PinDialog.newInstance(Integer.parseInt(pinCode)).show(getSupportFragmentManager(), "pin_code");
            }
        } else if (settingPin) {
            promptText.setText(R.string.activity_pin_code_new_text);
        }
    }

    private void onPinEntered(String pin) {
        pinField.setText(null);
        if (!settingPin) {
            // PinDialog keeps a PIN as a number, so a PIN typed with leading zeros is that number.
            if (pin.replaceFirst("^0+(?=\\d)", "").equals(AppUtils.getPinCode(this))) {
                // The app is not asked for again until the pause delay has passed.
                AppUtils.saveLastVisibleTime(this, System.currentTimeMillis());
                startActivity(new Intent(this, dataManager.getDevices().length > 0 ? MainActivity.class : DeviceAdd2Activity.class));
                finish();
            } else {
                pinField.setError(getString(R.string.activity_pin_code_wrong_error));
            }
        } else if (newPin == null) {
            if (pin.length() < 4) {
                pinField.setError(getString(R.string.activity_pin_code_short_error));
            } else if (pin.startsWith("0")) {
                // PinDialog asks for a PIN in its decimal form, which has no leading 0.
                pinField.setError(getString(R.string.activity_pin_code_leading_zero_error));
            } else {
                newPin = pin;
                promptText.setText(R.string.activity_pin_code_repeat_text);
            }
        } else if (pin.equals(newPin)) {
            savePin(newPin);
        } else {
            newPin = null;
            promptText.setText(R.string.activity_pin_code_new_text);
            pinField.setError(getString(R.string.activity_pin_code_mismatch_error));
        }
    }

    @Override
    public void onPinChanged(String tag, int value) {
        savePin(Integer.toString(value));
    }

    private void savePin(String pin) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_pin_code), pin)
                .apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without a PIN would lock the app with none: the check on start goes off.
        if (settingPin && AppUtils.getPinCode(this) == null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.pref_check_pin_code_on_start), false)
                    .apply();
        }
        super.onBackPressed();
    }
}
