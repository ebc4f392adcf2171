package telvetor.mobicar2.library.base;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Fields are assigned directly, so repository and settings must stay non-private and in this
 * package.
 */
public final class SubscribingActivityMembersInjector implements MembersInjector<SubscribingActivity> {

    @Override
    public void injectMembers(SubscribingActivity instance) {
        injectFields((SubscribingActivity) instance);
    }

    /**
     * Repository is set before settings; each provider is queried once per injection.
     */
    public void injectFields(SubscribingActivity instance) {
        injectRepository(instance, repositoryProvider.get());
        injectSettings(instance, settingsProvider.get());
    }

    public static void injectRepository(SubscribingActivity instance, DeviceManager repository) {
        instance.repository = repository;
    }

    public static void injectSettings(SubscribingActivity instance, EventRelay settings) {
        instance.settings = settings;
    }

    private Provider<DeviceManager> repositoryProvider;
    private Provider<EventRelay> settingsProvider;

    public SubscribingActivityMembersInjector(
            Provider<DeviceManager> repositoryProvider,
            Provider<EventRelay> settingsProvider) {
        this.repositoryProvider = repositoryProvider;
        this.settingsProvider = settingsProvider;
    }
}
