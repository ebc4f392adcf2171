package telvetor.mobicar2.views;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleClient;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Overlay of the locked OBD2 scan screen. It covers the screen, and takes its touches, while the
 * selected car's unit is not connected (no car, no connection, Bluetooth off), and hides itself
 * to let the scan through once the unit is connected. Its fields are set by
 * LockScreenMembersInjector.
 */
public class LockScreen extends FrameLayout {
    DeviceManager vehicleStore;
    EventRelay vehicleIdSource;
    RxBleClient bleClient;
    VehicleDatabase database;

    private final TextView messageView;
    private Subscription subscription;

    public LockScreen(FragmentActivity activity) {
        super(activity);
        inflate(activity, R.layout.view_obd2_lock_screen, this);
        messageView = findViewById(R.id.tv_lock_message);
        setBackgroundColor(ContextCompat.getColor(activity, R.color.obd_lock_bg));
        // Clickable, so touches stop here while the lock shows.
        setClickable(true);
        App.getAppComponent().inject(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Follows the selected car, as InjectedFragment does, and then its connection state.
        subscription = vehicleIdSource.intStream()
                .switchMap(id -> {
                    DeviceImageCache vehicle = vehicleStore.getDevice(id);
                    return vehicle != null && vehicle.getDevice() != null
                            ? vehicle.getDevice().getStateObservable()
                            : Observable.just(BleConnection2.ConnectionState.DISCONNECTED);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFor);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    private void showFor(BleConnection2.ConnectionState state) {
        setVisibility(state != BleConnection2.ConnectionState.CONNECTED ? VISIBLE : GONE);
        RxBleClient.State bluetooth = bleClient.getState();
        messageView.setText(bluetooth == RxBleClient.State.BLUETOOTH_NOT_ENABLED || bluetooth == RxBleClient.State.BLUETOOTH_NOT_AVAILABLE
                ? R.string.obd2_lock_bluetooth_off_text : R.string.obd2_lock_not_connected_text);
    }
}
