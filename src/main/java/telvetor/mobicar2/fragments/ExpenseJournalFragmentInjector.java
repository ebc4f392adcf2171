/*
 * Dagger MembersInjector for ExpenseJournalFragment. It pulls one instance from each of its two
 * providers and assigns them to the fragment's package-visible expenseRepository and
 * vehicleProvider fields. The static setters assign one of those fields directly from a given
 * value, with no provider involved.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.images.DeviceManager;

public final class ExpenseJournalFragmentInjector implements MembersInjector<ExpenseJournalFragment> {
  private Provider<VehicleDatabase> expenseRepositoryProvider;

  private Provider<DeviceManager> vehicleProviderProvider;

  public ExpenseJournalFragmentInjector(
      Provider<VehicleDatabase> expenseRepositoryProvider,
      Provider<DeviceManager> vehicleProviderProvider) {
    this.expenseRepositoryProvider = expenseRepositoryProvider;
    this.vehicleProviderProvider = vehicleProviderProvider;
  }

  @Override
  public void injectMembers(final ExpenseJournalFragment instance) {
    injectFields(instance);
  }

  public void injectFields(final ExpenseJournalFragment instance) {
    setExpenseRepository(instance,expenseRepositoryProvider.get());
    setVehicleProvider(instance,vehicleProviderProvider.get());
  }

  public static void setExpenseRepository(final ExpenseJournalFragment instance,
      final VehicleDatabase expenseRepository) {
    instance.expenseRepository = expenseRepository;
  }

  public static void setVehicleProvider(final ExpenseJournalFragment instance,
      final DeviceManager vehicleProvider) {
    instance.vehicleProvider = vehicleProvider;
  }
}
