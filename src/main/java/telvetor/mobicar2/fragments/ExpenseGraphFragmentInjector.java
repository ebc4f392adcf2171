/*
 * Dagger MembersInjector for ExpenseGraphFragment. It holds one Provider per injected field, and
 * injectMembers asks each provider for an instance and writes it straight into the fragment's
 * package-visible fields. The static setters assign a single field from a given value without a
 * provider, and because they reach the fields directly, those fields cannot be private.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

public final class ExpenseGraphFragmentInjector implements MembersInjector<ExpenseGraphFragment> {
  private Provider<VehicleDatabase> expenseRepositoryProvider;

  private Provider<EventRelay> eventBusProvider;

  private Provider<DeviceManager> vehicleProviderProvider;

  public ExpenseGraphFragmentInjector(
      Provider<VehicleDatabase> expenseRepositoryProvider,
      Provider<EventRelay> eventBusProvider,
      Provider<DeviceManager> vehicleProviderProvider) {
    this.expenseRepositoryProvider = expenseRepositoryProvider;
    this.eventBusProvider = eventBusProvider;
    this.vehicleProviderProvider = vehicleProviderProvider;
  }

  @Override
  public void injectMembers(final ExpenseGraphFragment instance) {
    injectFields(instance);
  }

  /**
   * Each injection calls get() on every provider; whether that returns a shared instance depends
   * on the provider's binding scope.
   */
  public void injectFields(final ExpenseGraphFragment instance) {
    setExpenseRepository(instance,expenseRepositoryProvider.get());
    setEventBus(instance,eventBusProvider.get());
    setVehicleProvider(instance,vehicleProviderProvider.get());
  }

  public static void setExpenseRepository(final ExpenseGraphFragment instance,
      final VehicleDatabase expenseRepository) {
    instance.expenseRepository = expenseRepository;
  }

  public static void setEventBus(final ExpenseGraphFragment instance,
      final EventRelay eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setVehicleProvider(final ExpenseGraphFragment instance,
      final DeviceManager vehicleProvider) {
    instance.vehicleProvider = vehicleProvider;
  }
}
