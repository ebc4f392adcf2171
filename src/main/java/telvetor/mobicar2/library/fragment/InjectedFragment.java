package telvetor.mobicar2.library.fragment;

import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Gets its fields injected and reloads its data whenever the relay emits a new device position.
 */
public abstract class InjectedFragment extends TitledFragment {

    @Inject
    DeviceManager presenter;
    @Inject
    EventRelay dataSource;
    private Subscription subscription;
    private CompositeSubscription disposables = new CompositeSubscription();

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        ((InjectorProvider) n().getApplicationContext()).getInjector().inject(this);
    }

    @Override
    public void A() {
        // Relies on z() having run first, because subscription is null until then. Per-device
        // subscriptions are ended before the position stream.
        disposables.c();
        subscription.w_();
        super.A();
    }

    @Override
    public void z() {
        super.z();
        //reload the device whenever the selected position changes
        subscription = dataSource.intStream()
                .a(AndroidSchedulers.a())
                .c(position -> {
                    //get the fragment's device
                    DeviceImageCache item = presenter
                            .getDevice(position);
                    loadData(item);

                });
    }

    private void loadData(DeviceImageCache device) {
        // This must come before loadItem, whose contract says the previous device's subscriptions
        // are already cleared.
        disposables.c();
        loadItem(device, disposables);
        // loadItem is still called for a null device or a device without a connection, but no
        // state stream is attached.
        if (device != null && device.getDevice() != null) {
            disposables.a(device.getDevice().getStateObservable()
                    .c(100L, TimeUnit.MILLISECONDS)
                    .b(Schedulers.io())
                    .a(AndroidSchedulers.a())
                    .c(newState -> onDataLoaded(newState)));
        }
    }


    /**
     * Loads all data and sets values.
     * Called whenever the selected device changes; subscriptions of the previous
     * device have been cleared before.
     *
     * @param device Data for current device, may be null
     * @param disposer The disposer for all subscribers related to this item. Should dispose all items at once.
     **/
    protected abstract void loadItem(DeviceImageCache device, CompositeSubscription disposer);

    private void onDataLoaded(BleConnection2.ConnectionState newState) {
        onStateChanged(newState);
    }

    /**
     * Fires when the state of the current device changes.
     * Update all displayed data with it
     * @param newState New state
     */
    protected abstract void onStateChanged(BleConnection2.ConnectionState newState);

    /**
     * If this fragment consists of multiple elements,
     * each individual element add as a subscription.
     * This way, they can be all disposed at once when the fragment inactivates
     * @param subscription subscription to add
     */
    protected void addSubscription(Subscription subscription) {
        if(disposables != null) {
            disposables.a(subscription);
        }
    }
}
