/*
 * Base dialog fragment that closes itself when the device it watches goes away or leaves the
 * connected state. While resumed it listens to an integer stream from the injected relay and looks
 * each integer up in the device manager. The first entry that has a device is accepted, and the
 * fragment then subscribes to that device's connection states. A missing entry, or one with a
 * different id, dismisses the dialog, and so does any state other than CONNECTED. onCreate() must
 * run before onResume(), since injection fills the fields the subscription uses.
 */
package telvetor.mobicar2.library.dialog;

import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Dialog that dismisses itself once the watched device is missing or no longer connected.
 */
public abstract class ConnectionFragment extends android.support.v4.app.DialogFragment {

    /**
     * Set in onResume() and released in onPause(), so onPause() expects onResume() to have run first.
     */
    private Subscription stateSubscription;

    /**
     * Holds the subscription to the accepted device's state stream. It is null until
     * handleConnection() first accepts a device and is replaced on each later acceptance.
     */
    private CompositeSubscription subscriptions;
    /**
     * Zero means no device has been accepted yet. The first valid device fixes the id until onPause().
     */
    private int connectionId;

    /**
     * Both fields are package-private so ConnectionFragmentMembersInjector, called from
     * onCreate(), can assign them directly.
     */
    @Inject
    DeviceManager sessionRepository;
    @Inject
    EventRelay eventRelay;

    public ConnectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must implement InjectorProvider, or this cast throws
        // ClassCastException.
        InjectorProvider injectorProvider = (InjectorProvider) getContext().getApplicationContext();
        injectorProvider.getInjector().inject(this);
    }

    @Override
    public void onPause() {
        // Reset so the next onResume() accepts whatever device is reported then.
        connectionId = 0;
        // Both subscriptions end here, so no relay value or device state that arrives while paused
        // can call dismiss().
        cancelSubscriptions();
        stateSubscription.unsubscribe();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are observed on the main thread, so the device lookup, handleConnection() and
        // dismiss() all run there.
        stateSubscription = eventRelay.intStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    handleConnection(sessionRepository.getDevice(integer));
                });
    }

    private void handleConnection(DeviceImageCache imageCache) {
        // Example: with connectionId 7, an entry with id 9 dismisses, while with connectionId 0
        // any entry that has a device is accepted and its id kept.
        if (imageCache == null || imageCache.getDevice() == null ||
                connectionId != 0 && imageCache.getId() != connectionId) {
            dismiss();
            return;
        } else {
            connectionId = imageCache.getId();
        }
        // The old state subscription is dropped before a new one is made, so only one device
        // stream is watched at a time, even when the same id arrives again.
        cancelSubscriptions();
        subscriptions = new CompositeSubscription();
        // Debounce passes a state on only after 100 ms with no newer one, so a quick run of states
        // reaches handleConnectionState() only as its last value.
        subscriptions.add(
                imageCache.getDevice().getStateObservable()
                        .debounce(100L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(connectionState -> {
                            handleConnectionState(connectionState);
                        })
        );
    }

    private void handleConnectionState(BleConnection2.ConnectionState connectionState) {
        // Any state other than CONNECTED closes the dialog, whatever it is.
        if (connectionState != BleConnection2.ConnectionState.CONNECTED) dismiss();
    }

    private void cancelSubscriptions() {
        if (subscriptions != null) subscriptions.unsubscribe();
    }
}
