/*
 * Dagger members injector for SettingsFragment. It writes an EventRelay, a DeviceManager and a
 * GattServerManager, each taken fresh from its own provider, into the fragment's injected fields.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class SettingsFragmentInjector implements MembersInjector<SettingsFragment> {
  private Provider<EventRelay> vehicleSelectionProvider;

  private Provider<DeviceManager> vehicleRepositoryProvider;

  private Provider<GattServerManager> vehicleRegistryProvider;

  public SettingsFragmentInjector(
      Provider<EventRelay> vehicleSelectionProvider,
      Provider<DeviceManager> vehicleRepositoryProvider,
      Provider<GattServerManager> vehicleRegistryProvider) {
    this.vehicleSelectionProvider = vehicleSelectionProvider;
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
    this.vehicleRegistryProvider = vehicleRegistryProvider;
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    injectFields(instance);
  }

  /**
   * The three fields are set one after another with no dependency between them, and each call
   * replaces the previous values.
   */
  public void injectFields(SettingsFragment instance) {
    setVehicleSelection(instance, vehicleSelectionProvider.get());
    setVehicleRepository(instance, vehicleRepositoryProvider.get());
    setVehicleRegistry(instance, vehicleRegistryProvider.get());
  }

  /**
   * These setters assign the fields directly, which relies on the fields being package-private and
   * this class sharing their package.
   */
  public static void setVehicleSelection(SettingsFragment instance, EventRelay vehicleSelection) {
    instance.vehicleSelection = vehicleSelection;
  }

  public static void setVehicleRepository(SettingsFragment instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }

  public static void setVehicleRegistry(SettingsFragment instance, GattServerManager vehicleRegistry) {
    instance.vehicleRegistry = vehicleRegistry;
  }
}
