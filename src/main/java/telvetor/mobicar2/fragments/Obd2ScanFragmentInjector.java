/*
 * Dagger members injector for Obd2ScanFragment: each call takes fresh values from three providers
 * and writes them into the fragment. The device manager and event relay go to the base fragment's
 * members, and the VehicleDatabase goes to the errorService field.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

public final class Obd2ScanFragmentInjector implements MembersInjector<Obd2ScanFragment> {
  private Provider<DeviceManager> vehicleRepositoryProvider;

  private Provider<EventRelay> vehicleSelectionProvider;

  private Provider<VehicleDatabase> errorServiceProvider;

  public Obd2ScanFragmentInjector(
      Provider<DeviceManager> vehicleRepositoryProvider,
      Provider<EventRelay> vehicleSelectionProvider,
      Provider<VehicleDatabase> errorServiceProvider) {
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
    this.vehicleSelectionProvider = vehicleSelectionProvider;
    this.errorServiceProvider = errorServiceProvider;
  }

  @Override
  public void injectMembers(Obd2ScanFragment instance) {
    injectFields(instance);
  }

  /**
   * Base-class members are set first through the base injector, then the field declared in
   * Obd2ScanFragment.
   */
  public void injectFields(Obd2ScanFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, vehicleRepositoryProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, vehicleSelectionProvider.get());
    setErrorService(instance, errorServiceProvider.get());
  }

  /**
   * Assigns the field directly, which works only while errorService stays non-private and this
   * class stays in the same package.
   */
  public static void setErrorService(Obd2ScanFragment instance, VehicleDatabase errorService) {
    instance.errorService = errorService;
  }
}
