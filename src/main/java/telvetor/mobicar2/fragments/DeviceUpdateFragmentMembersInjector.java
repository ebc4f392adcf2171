package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.api.ApiService;
import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * The cast in injectMembers throws ClassCastException for anything other than a
 * DeviceUpdateFragment.
 */
public final class DeviceUpdateFragmentMembersInjector implements MembersInjector {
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
  
  public void injectFields(DeviceUpdateFragment instance) {
    // The base fragment fields are injected before this class's own fields.
    InjectedFragmentMembersInjector.injectPresenter(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    setFirstField(instance, apiServiceProvider.get());
    // deviceManagerProvider.get() is called a second time here. Whether it returns the same object
    // as above depends on the provider.
    setSecondField(instance, deviceManagerProvider.get());
    setThirdField(instance, gattServerManagerProvider.get());
    setFourthField(instance, vehicleDatabaseProvider.get());
  }

  
  /**
   * Each setter writes one field directly. The parameter name is not the type being stored: here
   * an ApiService goes into firmwareService.
   */
  public static void setFirstField(DeviceUpdateFragment instance, ApiService firmwareService) {
      instance.firmwareService = firmwareService;
    }

  
  public static void setSecondField(DeviceUpdateFragment instance, DeviceManager updateManager) {
      instance.updateManager = updateManager;
    }

  
  public static void setThirdField(DeviceUpdateFragment instance, GattServerManager preferences) {
      instance.preferences = preferences;
    }

  
  public static void setFourthField(DeviceUpdateFragment instance, VehicleDatabase deviceRepository) {
      instance.deviceRepository = deviceRepository;
    }
}
