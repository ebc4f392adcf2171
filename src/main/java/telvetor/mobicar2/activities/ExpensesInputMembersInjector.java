/*
 * Sets the two injected fields of an ExpensesInputActivity from their providers: the
 * VehicleDatabase goes into expenseRepository and the DeviceManager into vehicleRepository.
 * injectMembers casts its argument and delegates to injectFields, which calls each provider once
 * per injection. The static setters let either field be set on its own.
 */
package telvetor.mobicar2.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets the injected fields of ExpensesInputActivity.
 */
public final class ExpensesInputMembersInjector implements MembersInjector {
  private Provider<VehicleDatabase> expenseRepositoryProvider;
  private Provider<DeviceManager> vehicleRepositoryProvider;

  public ExpensesInputMembersInjector(
      Provider<VehicleDatabase> expenseRepositoryProvider,
      Provider<DeviceManager> vehicleRepositoryProvider) {
    this.expenseRepositoryProvider = expenseRepositoryProvider;
    this.vehicleRepositoryProvider = vehicleRepositoryProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // Any argument that is not an ExpensesInputActivity makes this cast throw ClassCastException.
    injectFields((ExpensesInputActivity) instance);
  }

  public void injectFields(ExpensesInputActivity instance) {
    setExpenseRepository(instance, expenseRepositoryProvider.get());
    setVehicleRepository(instance, vehicleRepositoryProvider.get());

  }

  public static void setExpenseRepository(
      ExpensesInputActivity instance, VehicleDatabase expenseRepository) {
    instance.expenseRepository = expenseRepository;
  }

  public static void setVehicleRepository(
      ExpensesInputActivity instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }
}
