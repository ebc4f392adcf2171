package telvetor.mobicar2.library.views;

import rx.subscriptions.CompositeSubscription;
import telvetor.mobicar2.library.ble.BleConnection;

/**
 * A view bound to settings of the unit, which its screen drives.
 */
public interface BleCallback {

    /**
     * The connection is up: the view asks the unit for its setting.
     */
    void onReady();

    /**
     * The screen's device changed; subscriptions made here end with the given container.
     */
    void onDeviceUpdated(CompositeSubscription subscriptions, BleConnection connection);
}
