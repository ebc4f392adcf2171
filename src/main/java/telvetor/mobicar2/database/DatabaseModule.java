/*
 * Declares two singleton bindings that both construct this package's VehicleDatabase from an
 * application context, a vehicle id and an event relay. The binding exposed as the library base
 * type passes a null GattServerManager, while the other forwards the injected one, so either
 * consumer ends up with the same subclass and its onCreate and onOpen behaviour.
 */
package telvetor.mobicar2.database;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.i.EventRelay;

@Module
public class DatabaseModule {


    @Provides
    @Singleton
    VehicleDatabase provideVehicleDatabase(Context applicationContext, int vehicleId, GattServerManager gattServerManager,
                                           EventRelay relay) {
        // The subclass is returned under its own type, so consumers that need the expense and
        // hot-command methods can reach them without a cast.
        return new VehicleDatabase(applicationContext, vehicleId, gattServerManager, relay);
    }

    @Provides
    @Singleton
    telvetor.mobicar2.library.database.VehicleDatabase provideDatabaseHelper(Context applicationContext, int vehicleId,
                                                                          EventRelay relay) {
        // Both helpers open the same file: the app's subclass creates every table whichever opens it first.
        return new VehicleDatabase(applicationContext, vehicleId, null, relay);
    }
}
