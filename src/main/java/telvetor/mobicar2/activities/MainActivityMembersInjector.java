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
 * Sets the fields of MainActivity, first those of the shared base activity, then its own. The
 * method names do not match the fields they write.
 */
public final class MainActivityMembersInjector implements MembersInjector {
  private Provider<DeviceManager> carRepositoryProvider;
  private Provider<EventRelay> eventBusProvider;
  private Provider<VehicleDatabase> expensesServiceProvider;
  private Provider<RxBleClient> scannerProvider;
  private Provider<ApiService> apiServiceProvider;

  public MainActivityMembersInjector(
      Provider<DeviceManager> carRepositoryProvider,
      Provider<EventRelay> eventBusProvider,
      Provider<VehicleDatabase> expensesServiceProvider,
      Provider<RxBleClient> scannerProvider,
      Provider<ApiService> apiServiceProvider) {
    this.carRepositoryProvider = carRepositoryProvider;
    this.eventBusProvider = eventBusProvider;
    this.expensesServiceProvider = expensesServiceProvider;
    this.scannerProvider = scannerProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectFields((MainActivity) instance);
  }

  public void injectFields(MainActivity instance) {
    // carRepositoryProvider and eventBusProvider are each read twice: once for the base
    // fields, once for MainActivity's own.
    SubscribingActivityMembersInjector.injectRepository(instance, carRepositoryProvider.get());
    SubscribingActivityMembersInjector.injectSettings(instance, eventBusProvider.get());
    setExpensesService(instance, expensesServiceProvider.get());
    setCarRepository(instance, carRepositoryProvider.get());
    setEventBus(instance, eventBusProvider.get());
    setScanner(instance, scannerProvider.get());
    setApiService(instance, apiServiceProvider.get());
  }

  public static void setExpensesService(MainActivity instance, VehicleDatabase expensesService) {
    instance.dataStore = expensesService;
  }

  public static void setCarRepository(MainActivity instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }

  public static void setEventBus(MainActivity instance, EventRelay eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setScanner(MainActivity instance, RxBleClient scanner) {
    instance.bleClient = scanner;
  }

  public static void setApiService(MainActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
