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
    DeviceManager vehicleRepository;
    @Inject
    EventRelay dataSource;
    private Subscription subscription;
    private CompositeSubscription disposables = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((InjectorProvider) getContext().getApplicationContext()).getInjector().inject(this);
    }

    @Override
    public void onPause() {
        // Relies on onResume() having run first, because subscription is null until then. Per-device
        // subscriptions are ended before the position stream.
        disposables.clear();
        subscription.unsubscribe();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //reload the device whenever the selected position changes
        subscription = dataSource.intStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> {
                    //get the fragment's device
                    DeviceImageCache item = vehicleRepository
                            .getDevice(position);
                    loadData(item);

                });
    }

    private void loadData(DeviceImageCache device) {
        // This must come before loadItem, whose contract says the previous device's subscriptions
        // are already cleared.
        disposables.clear();
        loadItem(device, disposables);
        // loadItem is still called for a null device or a device without a connection, but no
        // state stream is attached.
        if (device != null && device.getDevice() != null) {
            disposables.add(device.getDevice().getStateObservable()
                    .debounce(100L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(newState -> onDataLoaded(newState)));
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
        loadData(newState);
    }

    /**
     * Fires when the state of the current device changes.
     * Update all displayed data with it
     * @param newState New state
     */
    protected abstract void loadData(BleConnection2.ConnectionState newState);

    /**
     * If this fragment consists of multiple elements,
     * each individual element add as a subscription.
     * This way, they can be all disposed at once when the fragment inactivates
     * @param subscription subscription to add
     */
    protected void addSubscription(Subscription subscription) {
        if(disposables != null) {
            disposables.add(subscription);
        }
    }
}
