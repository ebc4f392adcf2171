/*
 * Dagger members injector for ConnectionFragment. It holds one provider per injected field, and on
 * each injection it takes a value from each provider and writes it straight into the fragment's
 * package-private fields.
 */
package telvetor.mobicar2.library.dialog;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class ConnectionFragmentMembersInjector implements MembersInjector<ConnectionFragment> {
    private Provider<DeviceManager> repositoryProvider;
    private Provider<EventRelay> eventRelayProvider;

    /**
     * Providers are stored here and not called, so values are fetched only when injectMembers()
     * runs.
     */
    public ConnectionFragmentMembersInjector(
            Provider<DeviceManager> repositoryProvider,
            Provider<EventRelay> eventRelayProvider) {
        this.repositoryProvider = repositoryProvider;
        this.eventRelayProvider = eventRelayProvider;
    }

    @Override
    public void injectMembers(ConnectionFragment instance) {
        injectFields(instance);
    }

    public void injectFields(ConnectionFragment instance) {
        // Each injection asks both providers once, and the repository is set before the relay.
        injectRepository(instance, repositoryProvider.get());
        injectEventRelay(instance, eventRelayProvider.get());
    }

    /**
     * These static setters assign a single field without needing an injector instance, and they do
     * no null checks.
     */
    public static void injectRepository(
            ConnectionFragment instance, DeviceManager repository) {
        instance.sessionRepository = repository;
    }

    public static void injectEventRelay(
            ConnectionFragment instance, EventRelay eventRelay) {
        instance.eventRelay = eventRelay;
    }

}
