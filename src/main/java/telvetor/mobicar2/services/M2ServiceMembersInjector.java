/*
 * Dagger members injector for M2Service. It holds one provider per injected field and, on
 * injectMembers, assigns each field directly through a static setter. Sharing the service's
 * package is what lets it write those package-private fields. The constructor only stores the
 * providers; they are queried when injection runs.
 */
package telvetor.mobicar2.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.notifications.NotificationHelper;

public final class M2ServiceMembersInjector implements MembersInjector<M2Service> {
  private Provider<EventRelay> rxBusProvider;
  private Provider<DeviceManager> deviceRegistryProvider;
  private Provider<GattServerManager> bluetoothControllerProvider;
  private Provider<VehicleDatabase> vehicleDatabaseProvider;
  private Provider<NotificationHelper> notificationHelperProvider;

  public M2ServiceMembersInjector(
      Provider<EventRelay> rxBusProvider,
      Provider<DeviceManager> deviceRegistryProvider,
      Provider<GattServerManager> bluetoothControllerProvider,
      Provider<VehicleDatabase> vehicleDatabaseProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.rxBusProvider = rxBusProvider;
    this.deviceRegistryProvider = deviceRegistryProvider;
    this.bluetoothControllerProvider = bluetoothControllerProvider;
    this.vehicleDatabaseProvider = vehicleDatabaseProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  @Override
  public void injectMembers(M2Service instance) {
    injectFields(instance);
  }



  /**
   * Fields are set in a fixed order, each from a fresh get() call, so each provider's own scoping
   * decides whether instances are shared. All five are assigned before M2Service.onCreate goes on
   * to use them.
   */
  public void injectFields(M2Service instance) {
    setRxBus(instance, rxBusProvider.get());
    setDeviceRegistry(instance, deviceRegistryProvider.get());
    setBluetoothController(instance, bluetoothControllerProvider.get());
    setVehicleDatabase(instance, vehicleDatabaseProvider.get());
    setNotificationHelper(instance, notificationHelperProvider.get());
  }

  /**
   * The static setters can also be called on their own to put a single field in place, for example
   * with a test double.
   */
  public static void setRxBus(M2Service m2Service, EventRelay rxBus) {
    m2Service.rxBus = rxBus;
  }

  public static void setDeviceRegistry(M2Service m2Service, DeviceManager deviceRegistry) {
    m2Service.deviceRegistry = deviceRegistry;
  }

  public static void setBluetoothController(M2Service m2Service, GattServerManager bluetoothController) {
    m2Service.bluetoothController = bluetoothController;
  }

  public static void setVehicleDatabase(M2Service m2Service, VehicleDatabase vehicleDatabase) {
    m2Service.vehicleDatabase = vehicleDatabase;
  }

  public static void setNotificationHelper(M2Service m2Service, NotificationHelper notificationHelper) {
    m2Service.notificationHelper = notificationHelper;
  }
}
