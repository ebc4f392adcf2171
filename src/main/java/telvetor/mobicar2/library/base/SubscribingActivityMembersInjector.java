/*
 * Fills the two injected fields of a SubscribingActivity from providers given at construction.
 * injectMembers delegates to injectFields, which pulls one value from each provider and writes it
 * through the static setters. Those setters can also be called alone to set a single field.
 */
package telvetor.mobicar2.library.base;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Fields are assigned directly, so repository and eventRelay must stay non-private and in this
 * package.
 */
public final class SubscribingActivityMembersInjector implements MembersInjector<SubscribingActivity> {

    @Override
    public void injectMembers(SubscribingActivity instance) {
        injectFields(instance);
    }

    /**
     * Repository is set before eventRelay; each provider is queried once per injection.
     */
    public void injectFields(SubscribingActivity instance) {
        injectRepository(instance, repositoryProvider.get());
        injectEventRelay(instance, eventRelayProvider.get());
    }

    public static void injectRepository(SubscribingActivity instance, DeviceManager repository) {
        instance.repository = repository;
    }

    public static void injectEventRelay(SubscribingActivity instance, EventRelay eventRelay) {
        instance.eventRelay = eventRelay;
    }

    /**
     * Set once in the constructor and read on every injection, so a provider that returns new
     * objects gives each activity its own.
     */
    private Provider<DeviceManager> repositoryProvider;
    private Provider<EventRelay> eventRelayProvider;

    public SubscribingActivityMembersInjector(
            Provider<DeviceManager> repositoryProvider,
            Provider<EventRelay> eventRelayProvider) {
        this.repositoryProvider = repositoryProvider;
        this.eventRelayProvider = eventRelayProvider;
    }
}
