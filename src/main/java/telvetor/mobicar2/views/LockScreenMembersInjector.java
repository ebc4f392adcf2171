/*
 * Copies four dependencies into a LockScreen: injectMembers hands off to injectFields, which calls
 * get() on each provider kept since construction and passes the result to a static setter that
 * writes the matching field. The fields are set in a fixed order: device store, id source, BLE
 * client, then database. The static setters let a caller assign one field without holding any
 * provider.
 */
package telvetor.mobicar2.views;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class LockScreenMembersInjector implements MembersInjector<LockScreen> {
  /**
   * Each provider is fixed at construction and read once per injection. None is null-checked, so a
   * null provider fails at its get() call in injectFields before the later fields are set.
   */
  private Provider<DeviceManager> vehicleStoreProvider;
  private Provider<EventRelay> vehicleIdSourceProvider;
  private Provider<RxBleClient> bleClientProvider;
  private Provider<VehicleDatabase> databaseProvider;

  public LockScreenMembersInjector(
      Provider<DeviceManager> vehicleStoreProvider,
      Provider<EventRelay> vehicleIdSourceProvider,
      Provider<RxBleClient> bleClientProvider,
      Provider<VehicleDatabase> databaseProvider) {
    this.vehicleStoreProvider = vehicleStoreProvider;
    this.vehicleIdSourceProvider = vehicleIdSourceProvider;
    this.bleClientProvider = bleClientProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(LockScreen instance) {
    injectFields(instance);
  }

  /**
   * A second call asks every provider again and overwrites all four fields.
   */
  public void injectFields(LockScreen instance) {
    LockScreenMembersInjector.injectVehicleStore(instance, vehicleStoreProvider.get());
    LockScreenMembersInjector.injectVehicleIdSource(instance, vehicleIdSourceProvider.get());
    LockScreenMembersInjector.injectBleClient(instance, bleClientProvider.get());
    LockScreenMembersInjector.injectDatabase(instance, databaseProvider.get());
  }

  /**
   * Writes straight to the field, so LockScreen's field must be visible from this package.
   */
  public static void injectVehicleStore(LockScreen instance, DeviceManager vehicleStore) {
    instance.vehicleStore = vehicleStore;
  }

  public static void injectVehicleIdSource(LockScreen instance, EventRelay vehicleIdSource) {
    instance.vehicleIdSource = vehicleIdSource;
  }

  public static void injectBleClient(LockScreen instance, RxBleClient bleClient) {
    instance.bleClient = bleClient;
  }

  public static void injectDatabase(LockScreen instance, VehicleDatabase database) {
    instance.database = database;
  }
}
