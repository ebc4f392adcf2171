package telvetor.mobicar2.library.dialog;

import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import rx.a.b.a_2;
import rx.i.b_2;
import rx.m;
import rx.schedulers.Schedulers;

/**
 * Dialog that dismisses itself once the watched device is missing or no longer connected.
 */
public abstract class ConnectionFragment extends android.support.v4.app.g {

    /**
     * Set in z() and released in A(), so A() expects z() to have run first.
     */
    private m stateSubscription;

    private b_2 subscriptions;
    /**
     * Zero means no device has been accepted yet. The first valid device fixes the id until A().
     */
    private int connectionId;

    @Inject
    DeviceManager sessionRepository;
    @Inject
    EventRelay connectivityMonitor;

    public ConnectionFragment() {
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        InjectorProvider injectorProvider = (InjectorProvider) n().getApplicationContext();
        injectorProvider.getInjector().inject(this);
    }

    @Override
    public void A() {
        // Reset so the next z() accepts whatever device is reported then.
        connectionId = 0;
        cancelSubscriptions();
        stateSubscription.w_();
        super.A();
    }

    @Override
    public void z() {
        super.z();
        stateSubscription = connectivityMonitor.intStream()
                .a(a_2.a())
                .c(integer -> {
                    handleConnection(sessionRepository.getDevice(integer));
                });
    }

    /**
     * Closes the dialog when the device is gone or differs from the one first seen. Otherwise it
     * rewatches that device's state.
     */
    private void handleConnection(DeviceImageCache imageCache) {
        if (imageCache == null || imageCache.getDevice() == null ||
                connectionId != 0 && imageCache.getId() != connectionId) {
            b();
            return;
        } else {
            connectionId = imageCache.getId();
        }
        // Drops the previous device's state stream so that only one is ever live.
        cancelSubscriptions();
        subscriptions = new b_2();
        subscriptions.a(
                imageCache.getDevice().getStateObservable()
                        .c(100L, TimeUnit.MILLISECONDS)
                        .b(Schedulers.io())
                        .a(a_2.a())
                        .c(connectionState -> {
                            handleConnectionState(connectionState);
                        })
        );
    }

    private void handleConnectionState(BleConnection2.ConnectionState connectionState) {
        // Any state other than CONNECTED closes the dialog.
        if (connectionState != BleConnection2.ConnectionState.CONNECTED) b();
    }

    private void cancelSubscriptions() {
        if (subscriptions != null) subscriptions.w_();
    }
}
