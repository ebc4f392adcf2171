/*
 * Fills InjectedFragment's two injected fields from Dagger providers. injectMembers delegates to
 * injectFields, which calls get on each provider once per injection and writes the results
 * straight into the fields. The static setters let a caller assign given instances directly. It
 * must stay in the same package because the target fields are package-private.
 */
package telvetor.mobicar2.library.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class InjectedFragmentMembersInjector implements MembersInjector<InjectedFragment> {
    private Provider<DeviceManager> vehicleRepositoryProvider;
    private Provider<EventRelay> dataSourceProvider;

    public InjectedFragmentMembersInjector(
            Provider<DeviceManager> vehicleRepositoryProvider,
            Provider<EventRelay> dataSourceProvider) {
        this.vehicleRepositoryProvider = vehicleRepositoryProvider;
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public void injectMembers(final InjectedFragment instance) {
        injectFields(instance);
    }

    public void injectFields(final InjectedFragment instance) {
        // Providers are asked again on every injection; whether that yields a new instance depends
        // on the provider's scope.
        injectVehicleRepository(instance, vehicleRepositoryProvider.get());
        injectDataSource(instance, dataSourceProvider.get());
    }

    public static void injectVehicleRepository(final InjectedFragment instance,
            final DeviceManager vehicleRepository) {
        instance.vehicleRepository = vehicleRepository;
    }

    public static void injectDataSource(final InjectedFragment instance,
            final EventRelay dataSource) {
        instance.dataSource = dataSource;
    }
}
