/*
 * Implements dagger's MembersInjector for DashboardFragment. It keeps one Provider per dependency
 * and calls get() on each whenever injectFields() runs, so every injection takes whatever the
 * providers return at that moment.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Fills the injected fields of a DashboardFragment: the data source and vehicle repository through
 * the shared helper, then vehicleDatabase.
 */
public final class PresenterMembersInjector implements MembersInjector {
  private Provider<DeviceManager> sensorDataProvider;
  private Provider<EventRelay> bluetoothProvider;
  private Provider<VehicleDatabase> vehicleDatabaseProvider;

  public PresenterMembersInjector(
      Provider<DeviceManager> sensorDataProvider,
      Provider<EventRelay> bluetoothProvider,
      Provider<VehicleDatabase> vehicleDatabaseProvider) {
    this.sensorDataProvider = sensorDataProvider;
    this.bluetoothProvider = bluetoothProvider;
    this.vehicleDatabaseProvider = vehicleDatabaseProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // The cast is unchecked, so any instance other than a DashboardFragment throws
    // ClassCastException.
    injectFields((DashboardFragment) instance);
  }

  public void injectFields(DashboardFragment instance) {
    // The DeviceManager goes to injectVehicleRepository and the EventRelay to injectDataSource,
    // both through the shared helper. vehicleDatabase is the only field this class sets itself.
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, sensorDataProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, bluetoothProvider.get());
    injectVehicleDatabase(instance, vehicleDatabaseProvider.get());
  }

  /**
   * Writes the package-visible field directly and needs no providers, so it can be used on its
   * own.
   */
  public static void injectVehicleDatabase(DashboardFragment instance, VehicleDatabase vehicleDatabase) {
    instance.vehicleDatabase = vehicleDatabase;
  }
}
