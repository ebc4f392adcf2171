/*
 * Fills a MainActivity's fields from five providers. The base-class repository and event relay are
 * written first, through the static methods of SubscribingActivityMembersInjector. Then the
 * activity's own data store, repository, event bus, BLE client and API service are written through
 * the static setters here. injectMembers casts its argument and delegates to injectFields, which
 * calls every provider's get on each injection.
 */
package telvetor.mobicar2.activities;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.h.ApiService;
import telvetor.mobicar2.library.base.SubscribingActivityMembersInjector;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets the fields of MainActivity, first those of the shared base activity, then its own.
 */
public final class MainActivityMembersInjector implements MembersInjector {
  private Provider<DeviceManager> vehicleRepositoryProvider;
  private Provider<EventRelay> eventBusProvider;
  private Provider<VehicleDatabase> dataStoreProvider;
  private Provider<RxBleClient> bleClientProvider;
  private Provider<ApiService> apiServiceProvider;

  public MainActivityMembersInjector(
      Provider<DeviceManager> vehicleRepositoryProvider,
      Provider<EventRelay> eventBusProvider,
      Provider<VehicleDatabase> dataStoreProvider,
      Provider<RxBleClient> bleClientProvider,
      Provider<ApiService> apiServiceProvider) {
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
    this.eventBusProvider = eventBusProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.bleClientProvider = bleClientProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // Any argument that is not a MainActivity makes this cast throw ClassCastException.
    injectFields((MainActivity) instance);
  }

  public void injectFields(MainActivity instance) {
    // vehicleRepositoryProvider and eventBusProvider are each read twice: once for the base
    // fields, once for MainActivity's own.
    SubscribingActivityMembersInjector.injectRepository(instance, vehicleRepositoryProvider.get());
    SubscribingActivityMembersInjector.injectEventRelay(instance, eventBusProvider.get());
    setDataStore(instance, dataStoreProvider.get());
    setVehicleRepository(instance, vehicleRepositoryProvider.get());
    setEventBus(instance, eventBusProvider.get());
    setBleClient(instance, bleClientProvider.get());
    setApiService(instance, apiServiceProvider.get());
  }

  /**
   * Each setter writes one package-private MainActivity field directly, so a caller can set that
   * field without any provider.
   */
  public static void setDataStore(MainActivity instance, VehicleDatabase dataStore) {
    instance.dataStore = dataStore;
  }

  public static void setVehicleRepository(MainActivity instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }

  public static void setEventBus(MainActivity instance, EventRelay eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setBleClient(MainActivity instance, RxBleClient bleClient) {
    instance.bleClient = bleClient;
  }

  public static void setApiService(MainActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
