/*
 * Factory that obtains a NotificationHelper by passing the provider's current Context to
 * NotificationModule. Every get runs provideInstance, which calls the module again. A null result
 * fails checkNotNull with the quoted message rather than being returned.
 */
package telvetor.mobicar2.notifications;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationModuleFactory implements Factory<NotificationHelper> {
    private final NotificationModule module;

    private final Provider<Context> contextProvider;

    public NotificationModuleFactory(NotificationModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public NotificationHelper get() {
        return provideInstance();
    }

    public NotificationHelper provideInstance() {
        return Preconditions.checkNotNull(
                        module.provideNotificationHelper(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NotificationHelper> create(
            NotificationModule module, Provider<Context> contextProvider) {
        // Static alternative to the constructor.
        return new NotificationModuleFactory(module, contextProvider);
    }
}
