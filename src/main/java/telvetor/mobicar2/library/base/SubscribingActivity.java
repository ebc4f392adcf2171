/*
 * Base activity that re-renders whenever the event relay emits a device id while the activity is
 * resumed. onCreate pulls DeviceManager and EventRelay from the application's injector. onResume
 * subscribes to the relay on the main thread; each id is looked up in the repository and the
 * result is passed to the subclass's render. Subscriptions that a subclass adds through
 * addSubscription belong to the device being shown and are dropped on the next id or on pause.
 */
package telvetor.mobicar2.library.base;

import android.os.Bundle;

import javax.inject.Inject;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.j.InjectorProvider;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class SubscribingActivity extends AppActivity {

    @Inject
    DeviceManager repository;

    @Inject
    EventRelay eventRelay;

    private Subscription subscription;
    private CompositeSubscription subscriptions;

    public abstract void render(DeviceImageCache device);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must implement InjectorProvider, otherwise this cast throws
        // ClassCastException.
        InjectorProvider injectorProvider = (InjectorProvider) getApplicationContext();
        injectorProvider.getInjector().inject(this);
    }

    @Override
    protected void onPause() {
        clearSubscriptions();
        subscription.unsubscribe();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscription = eventRelay.intStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> onDataChanged(repository.getDevice(id)));
    }

    // Drops the subscriptions made for the previous device before rendering the new one
    private void onDataChanged(DeviceImageCache device) {
        clearSubscriptions();

        subscriptions = new CompositeSubscription();
        render(device);
    }

    public void addSubscription(Subscription subscription) {
        // Valid only from the first emitted id until pause; outside that window subscriptions is
        // null.
        subscriptions.add(subscription);
    }

    private void clearSubscriptions() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }
}
