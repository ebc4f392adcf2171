package telvetor.mobicar2.activities;

import android.content.Intent;
import android.os.Bundle;

import telvetor.mobicar2.library.base.SubscribingActivity;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.utils.AppUtils;

/**
 * The launcher. It has no screen of its own: it opens the PIN screen when the PIN check is due,
 * else the add-car screen when there is no car yet, else the main screen.
 */
public class DispatchActivity extends SubscribingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isPinCheckRequired(this)) {
            startActivity(new Intent(this, PinCodeActivity.class));
            finish();
        }
    }

    /**
     * Called with the default car once the screen is resumed; null when there is no car.
     */
    @Override
    public void render(DeviceImageCache device) {
        if (isFinishing()) return;
        startActivity(new Intent(this, device == null ? DeviceAdd2Activity.class : MainActivity.class));
        finish();
    }
}
