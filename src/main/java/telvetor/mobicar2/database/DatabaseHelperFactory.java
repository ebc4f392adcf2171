/*
 * Supplies the library-typed VehicleDatabase by reading a context, a vehicle id and an event relay
 * from its providers on each get() and passing them to DatabaseModule.provideDatabaseHelper. The
 * constructor and create only store the module and providers, and this class keeps no built
 * instance, so each call to provide reaches the module again.
 */
package telvetor.mobicar2.database;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import telvetor.mobicar2.library.i.EventRelay;

/**
 * The type parameter is the library base class, so a consumer asking for that type is given the
 * package's subclass built by the module.
 */
public final class DatabaseHelperFactory implements Factory<telvetor.mobicar2.library.database.VehicleDatabase> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  /**
   * Unboxed to the int that provideDatabaseHelper takes, so a provider returning null would throw
   * before the module is called.
   */
  private final Provider<Integer> vehicleIdProvider;

  private final Provider<EventRelay> notifierProvider;

  public DatabaseHelperFactory(
      DatabaseModule module,
      Provider<Context> contextProvider,
      Provider<Integer> vehicleIdProvider,
      Provider<EventRelay> notifierProvider
  ) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.vehicleIdProvider = vehicleIdProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override public telvetor.mobicar2.library.database.VehicleDatabase get() {
    return provide();
  }

  public telvetor.mobicar2.library.database.VehicleDatabase provide() {
    // A null result from the module is turned into a NullPointerException carrying this message
    // rather than being handed to the caller.
    return Preconditions.checkNotNull(
        module.provideDatabaseHelper(contextProvider.get(), vehicleIdProvider.get(), notifierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor; it does no checks of its own.
   */
  public static Factory<telvetor.mobicar2.library.database.VehicleDatabase> create(
      DatabaseModule module,
      Provider<Context> contextProvider,
      Provider<Integer> vehicleIdProvider,
      Provider<EventRelay> notifierProvider
  ) {
    return new DatabaseHelperFactory(module, contextProvider, vehicleIdProvider, notifierProvider);
  }
}
