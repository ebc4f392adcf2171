package telvetor.mobicar2.library.dialog;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Writes the package-private fields directly, so they must stay non-private and this class must
 * stay in the same package.
 */
public final class ConnectionFragmentMembersInjector implements MembersInjector<ConnectionFragment> {
    private Provider<DeviceManager> repositoryProvider;
    private Provider<EventRelay> connectivityProvider;

    public ConnectionFragmentMembersInjector(
            Provider<DeviceManager> repositoryProvider,
            Provider<EventRelay> connectivityProvider) {
        this.repositoryProvider = repositoryProvider;
        this.connectivityProvider = connectivityProvider;
    }

    @Override
    public void injectMembers(ConnectionFragment instance) {
        injectFields(instance);
    }

    public void injectFields(ConnectionFragment instance) {
        // Each injection asks both providers once, and the repository is set before the monitor.
        injectRepository(instance, repositoryProvider.get());
        injectConnectivity(instance, connectivityProvider.get());
    }

    public static void injectRepository(
            ConnectionFragment instance, DeviceManager repository) {
        instance.sessionRepository = repository;
    }

    public static void injectConnectivity(
            ConnectionFragment instance, EventRelay connectivity) {
        instance.connectivityMonitor = connectivity;
    }

}
