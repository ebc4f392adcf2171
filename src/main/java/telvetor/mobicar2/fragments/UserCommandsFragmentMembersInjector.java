/*
 * Dagger members injector for UserCommandsFragment. injectMembers casts the instance and fills the
 * base fragment's vehicle repository and event relay through InjectedFragmentMembersInjector, then
 * the fragment's commandService. Each provider is asked with get at injection time, not when the
 * injector is built.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

public final class UserCommandsFragmentMembersInjector implements MembersInjector {
    private Provider<DeviceManager> carProvider;
    private Provider<EventRelay> eventsProvider;
    private Provider<VehicleDatabase> commandServiceProvider;

    public UserCommandsFragmentMembersInjector(
            Provider<DeviceManager> carProvider,
            Provider<EventRelay> eventsProvider,
            Provider<VehicleDatabase> commandServiceProvider) {
        this.carProvider = carProvider;
        this.eventsProvider = eventsProvider;
        this.commandServiceProvider = commandServiceProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((UserCommandsFragment) instance);

    }

    public void injectFields(UserCommandsFragment instance) {
        InjectedFragmentMembersInjector.injectVehicleRepository(instance, carProvider.get());
        InjectedFragmentMembersInjector.injectDataSource(instance, eventsProvider.get());
        injectCommandService(instance, commandServiceProvider.get());
    }

    /**
     * Assigns the field directly, so commandService must stay accessible within the package.
     */
    public static void injectCommandService(UserCommandsFragment instance, VehicleDatabase commandService) {
        instance.commandService = commandService;
    }
}
