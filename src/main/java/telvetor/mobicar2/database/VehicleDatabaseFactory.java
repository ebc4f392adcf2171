/*
 * Supplies the app's VehicleDatabase by reading a context, a vehicle id, a GattServerManager and
 * an event relay from its providers on each get() and passing them to
 * DatabaseModule.provideVehicleDatabase. The constructor and create only store the module and
 * providers, and this class holds no built instance, so singleton reuse is not handled here.
 * Unlike DatabaseHelperFactory, it forwards the GATT server manager instead of null.
 */
package telvetor.mobicar2.database;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.i.EventRelay;

public final class VehicleDatabaseFactory implements Factory<VehicleDatabase> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  /**
   * Unboxed to the int that provideVehicleDatabase takes, so a null from this provider throws
   * before the module is called.
   */
  private final Provider<Integer> vehicleIdProvider;

  private final Provider<GattServerManager> gattServerManagerProvider;

  private final Provider<EventRelay> notifierProvider;

  public VehicleDatabaseFactory(
      DatabaseModule module,
      Provider<Context> contextProvider,
      Provider<Integer> vehicleIdProvider,
      Provider<GattServerManager> gattServerManagerProvider,
      Provider<EventRelay> notifierProvider
  ) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.vehicleIdProvider = vehicleIdProvider;
    this.gattServerManagerProvider = gattServerManagerProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override public VehicleDatabase get() {
    return provide();
  }

  public VehicleDatabase provide() {
    // All four providers are queried on every call; a null result from the module throws a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideVehicleDatabase(contextProvider.get(), vehicleIdProvider.get(), gattServerManagerProvider.get(), notifierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor; it does no checks of its own.
   */
  public static Factory<VehicleDatabase> create(
      DatabaseModule module,
      Provider<Context> contextProvider,
      Provider<Integer> vehicleIdProvider,
      Provider<GattServerManager> gattServerManagerProvider,
      Provider<EventRelay> notifierProvider
  ) {
    return new VehicleDatabaseFactory(module, contextProvider, vehicleIdProvider, gattServerManagerProvider, notifierProvider);
  }
}
