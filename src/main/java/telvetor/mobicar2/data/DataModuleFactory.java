/*
 * Factory that builds a DeviceManager by asking DataModule.provideRepository for one and feeding
 * it the current values of three providers. Callers either call the constructor or use create.
 * Each get goes through provideInstance, so the database, preferences and relay are fetched again
 * on every call, and no instance is cached here.
 */
package telvetor.mobicar2.data;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class DataModuleFactory implements Factory<DeviceManager> {
    private final DataModule module;

    private final Provider<VehicleDatabase> databaseProvider;

    private final Provider<SharedPreferences> preferencesProvider;

    private final Provider<EventRelay> eventRelayProvider;

    public DataModuleFactory(DataModule module,
                             Provider<VehicleDatabase> databaseProvider,
                             Provider<SharedPreferences> preferencesProvider,
                             Provider<EventRelay> eventRelayProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
        this.preferencesProvider = preferencesProvider;
        this.eventRelayProvider = eventRelayProvider;
    }

    @Override
    public DeviceManager get() {
        return provideInstance();
    }

    public DeviceManager provideInstance() {
        // A null from provideRepository is rejected by checkNotNull, which fails with the quoted
        // message instead of handing null to the caller.
        return Preconditions.checkNotNull(
                        module.provideRepository(
                                databaseProvider.get(), preferencesProvider.get(), eventRelayProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static shortcut for the constructor; the arguments are stored unchanged.
     */
    public static Factory<DeviceManager> create(
            DataModule module,
            Provider<VehicleDatabase> databaseProvider,
            Provider<SharedPreferences> preferencesProvider,
            Provider<EventRelay> eventRelayProvider) {
        return new DataModuleFactory(module, databaseProvider, preferencesProvider, eventRelayProvider);
    }
}
