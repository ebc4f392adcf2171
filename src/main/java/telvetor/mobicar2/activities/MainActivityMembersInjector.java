package telvetor.mobicar2.activities;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.api.ApiService;
import telvetor.mobicar2.library.base.SubscribingActivityMembersInjector;
import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets the fields of MainActivity, first those of the shared base activity, then its own. The
 * method names do not match the fields they write.
 */
public final class MainActivityMembersInjector implements MembersInjector {
  private Provider<DeviceManager> carRepositoryProvider;
  private Provider<EventRelay> locationServiceProvider;
  private Provider<VehicleDatabase> expensesServiceProvider;
  private Provider<RxBleClient> scannerProvider;
  private Provider<ApiService> settingsStoreProvider;

  public MainActivityMembersInjector(
      Provider<DeviceManager> carRepositoryProvider,
      Provider<EventRelay> locationServiceProvider,
      Provider<VehicleDatabase> expensesServiceProvider,
      Provider<RxBleClient> scannerProvider,
      Provider<ApiService> settingsStoreProvider) {
    this.carRepositoryProvider = carRepositoryProvider;
    this.locationServiceProvider = locationServiceProvider;
    this.expensesServiceProvider = expensesServiceProvider;
    this.scannerProvider = scannerProvider;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectFields((MainActivity) instance);
  }

  public void injectFields(MainActivity instance) {
    // carRepositoryProvider and locationServiceProvider are each read twice: once for the base
    // fields, once for MainActivity's own.
    SubscribingActivityMembersInjector.injectRepository(instance, carRepositoryProvider.get());
    SubscribingActivityMembersInjector.injectEventRelay(instance, locationServiceProvider.get());
    setExpensesService(instance, expensesServiceProvider.get());
    setCarRepository(instance, carRepositoryProvider.get());
    setLocationService(instance, locationServiceProvider.get());
    setScanner(instance, scannerProvider.get());
    setSettingsStore(instance, settingsStoreProvider.get());
  }

  public static void setExpensesService(MainActivity instance, VehicleDatabase expensesService) {
    instance.dataStore = expensesService;
  }

  public static void setCarRepository(MainActivity instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }

  public static void setLocationService(MainActivity instance, EventRelay eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setScanner(MainActivity instance, RxBleClient scanner) {
    instance.bleClient = scanner;
  }

  /**
   * The ApiService goes into the field named deviceManager.
   */
  public static void setSettingsStore(MainActivity instance, ApiService settingsStore) {
    instance.deviceManager = settingsStore;
  }
}
