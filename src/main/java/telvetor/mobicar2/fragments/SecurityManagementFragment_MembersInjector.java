/*
 * Dagger members injector for SecurityManagementFragment: each injectMembers call takes one value
 * from each of three providers and assigns them, two through the base fragment's static injectors
 * and one through injectStore.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Fills the base fragment's data source and vehicle repository first, then this fragment's
 * dataStore.
 */
public final class SecurityManagementFragment_MembersInjector
        implements MembersInjector<SecurityManagementFragment> {
    private Provider<DeviceManager> connectionProvider;
    /**
     * Names used as they stand: this provider supplies the EventRelay passed to injectDataSource,
     * while connectionProvider supplies the DeviceManager passed to injectVehicleRepository.
     */
    private Provider<EventRelay> settingsProvider;
    private Provider<VehicleDatabase> storeProvider;

    public SecurityManagementFragment_MembersInjector(
            Provider<DeviceManager> connectionProvider,
            Provider<EventRelay> settingsProvider,
            Provider<VehicleDatabase> storeProvider) {
        this.connectionProvider = connectionProvider;
        this.settingsProvider = settingsProvider;
        this.storeProvider = storeProvider;
    }

    @Override
    public void injectMembers(SecurityManagementFragment instance) {
        InjectedFragmentMembersInjector.injectVehicleRepository(instance, connectionProvider.get());
        InjectedFragmentMembersInjector.injectDataSource(instance, settingsProvider.get());
        injectStore(instance, storeProvider.get());
    }

    /**
     * Writes the field directly, so dataStore must stay visible within this package rather than
     * private.
     */
    public static void injectStore(SecurityManagementFragment instance, VehicleDatabase store) {
        instance.dataStore = store;
    }
}
