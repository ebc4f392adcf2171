/*
 * Dagger module that supplies one DeviceManager per component, built from the vehicle database,
 * shared preferences and event relay that the component must provide itself.
 */
package telvetor.mobicar2.data;

import android.content.SharedPreferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

@Module
public class DataModule {

    @Provides
    @Singleton
    DeviceManager provideRepository(VehicleDatabase database, SharedPreferences preferences,
                                    EventRelay eventRelay) {

        return new DeviceManager(database, preferences, eventRelay);
    }

}
