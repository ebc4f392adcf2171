/*
 * Sets the two injected fields of a VehicleStateView, the device store and the id stream source.
 * It reads each provider in turn and hands the value to a static setter that assigns the field.
 * VehicleStateView requests injection in initViews, and it first reads these fields in
 * subscribeVehicle once the view is attached.
 */
package telvetor.mobicar2.views;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class VehicleStateViewMembersInjector implements MembersInjector<VehicleStateView> {
  private Provider<DeviceManager> vehicleStoreProvider;
  private Provider<EventRelay> vehicleIdSourceProvider;

  public VehicleStateViewMembersInjector(
      Provider<DeviceManager> vehicleStoreProvider,
      Provider<EventRelay> vehicleIdSourceProvider) {
    this.vehicleStoreProvider = vehicleStoreProvider;
    this.vehicleIdSourceProvider = vehicleIdSourceProvider;
  }

  @Override
  public void injectMembers(VehicleStateView instance) {
    injectFields(instance);
  }

  /**
   * The store is set before the id source. Each call asks the providers again, so injecting twice
   * replaces both fields.
   */
  public void injectFields(VehicleStateView instance) {
    VehicleStateViewMembersInjector.injectVehicleStore(instance, vehicleStoreProvider.get());
    VehicleStateViewMembersInjector.injectVehicleIdSource(instance, vehicleIdSourceProvider.get());
  }

  public static void injectVehicleStore(VehicleStateView instance, DeviceManager vehicleStore) {
    instance.vehicleStore = vehicleStore;
  }

  public static void injectVehicleIdSource(VehicleStateView instance, EventRelay vehicleIdSource) {
    instance.vehicleIdSource = vehicleIdSource;
  }
}
