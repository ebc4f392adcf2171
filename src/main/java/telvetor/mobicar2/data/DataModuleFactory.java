package telvetor.mobicar2.data;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Each get() reads all three providers and builds a new DeviceManager, so single-instance behavior
 * depends on the component's scoping.
 */
public final class DataModuleFactory implements Factory<DeviceManager> {
    private final DataModule module;

    private final Provider<VehicleDatabase> apiClientProvider;

    private final Provider<SharedPreferences> preferencesProvider;

    private final Provider<EventRelay> settingsProvider;

    public DataModuleFactory(DataModule module,
                             Provider<VehicleDatabase> apiClientProvider,
                             Provider<SharedPreferences> preferencesProvider,
                             Provider<EventRelay> settingsProvider) {
        this.module = module;
        this.apiClientProvider = apiClientProvider;
        this.preferencesProvider = preferencesProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public DeviceManager get() {
        return provideInstance();
    }

    public DeviceManager provideInstance() {
        // Providers are read in parameter order: database, preferences, relay. A null from the
        // module throws NullPointerException.
        return Preconditions.checkNotNull(
                        module.provideRepository(
                                apiClientProvider.get(), preferencesProvider.get(), settingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DeviceManager> create(
            DataModule module,
            Provider<VehicleDatabase> apiClientProvider,
            Provider<SharedPreferences> preferencesProvider,
            Provider<EventRelay> settingsProvider) {
        return new DataModuleFactory(module, apiClientProvider, preferencesProvider, settingsProvider);
    }
}
