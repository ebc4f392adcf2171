/*
 * Gives a DeviceUpdateFragment the objects it depends on, taken from the five providers passed to
 * the constructor. injectMembers casts its argument, so any other object type fails with
 * ClassCastException. injectFields fills the base-class fields through
 * InjectedFragmentMembersInjector first, then this fragment's own four fields.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.h.ApiService;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

public final class DeviceUpdateFragmentMembersInjector implements MembersInjector {
  /**
   * Serves two fields: injectFields calls get() twice, once for the base-class repository and once
   * for deviceManager, and whether both receive the same object depends on the provider.
   */
  private Provider<DeviceManager> deviceManagerProvider;
  private Provider<EventRelay> eventRelayProvider;
  private Provider<ApiService> apiServiceProvider;
  private Provider<GattServerManager> gattServerManagerProvider;
  private Provider<VehicleDatabase> vehicleDatabaseProvider;

  public DeviceUpdateFragmentMembersInjector(
      Provider<DeviceManager> deviceManagerProvider,
      Provider<EventRelay> eventRelayProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<GattServerManager> gattServerManagerProvider,
      Provider<VehicleDatabase> vehicleDatabaseProvider) {
    this.deviceManagerProvider = deviceManagerProvider;
    this.eventRelayProvider = eventRelayProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.gattServerManagerProvider = gattServerManagerProvider;
    this.vehicleDatabaseProvider = vehicleDatabaseProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectFields((DeviceUpdateFragment) instance);
  }
  
  /**
   * Each get() runs at injection time, so every provider must be able to produce its object at the
   * moment the fragment is injected.
   */
  public void injectFields(DeviceUpdateFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    setFirmwareService(instance, apiServiceProvider.get());
    setDeviceManager(instance, deviceManagerProvider.get());
    setGattServerManager(instance, gattServerManagerProvider.get());
    setDeviceRepository(instance, vehicleDatabaseProvider.get());
  }

  
  /**
   * The static setters write the fragment's fields directly, so those fields must stay reachable
   * from this package.
   */
  public static void setFirmwareService(DeviceUpdateFragment instance, ApiService firmwareService) {
      instance.firmwareService = firmwareService;
    }

  
  public static void setDeviceManager(DeviceUpdateFragment instance, DeviceManager deviceManager) {
      instance.deviceManager = deviceManager;
    }

  
  public static void setGattServerManager(DeviceUpdateFragment instance, GattServerManager gattServerManager) {
      instance.gattServerManager = gattServerManager;
    }

  
  public static void setDeviceRepository(DeviceUpdateFragment instance, VehicleDatabase deviceRepository) {
      instance.deviceRepository = deviceRepository;
    }
}
