package telvetor.mobicar2.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets the injected fields of ExpensesInputActivity. Each set method writes into the activity
 * field named below, which differs from the method's name.
 */
public final class ExpensesInputMembersInjector implements MembersInjector {
  private Provider<VehicleDatabase> expensesServiceProvider;
  private Provider<DeviceManager> carRepositoryProvider;

  public ExpensesInputMembersInjector(
      Provider<VehicleDatabase> expensesServiceProvider,
      Provider<DeviceManager> carRepositoryProvider) {
    this.expensesServiceProvider = expensesServiceProvider;
    this.carRepositoryProvider = carRepositoryProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectFields((ExpensesInputActivity) instance);
  }

  public void injectFields(ExpensesInputActivity instance) {
    setExpensesService(instance, expensesServiceProvider.get());
    setCarRepository(instance, carRepositoryProvider.get());

  }

  public static void setExpensesService(
      ExpensesInputActivity instance, VehicleDatabase expenseRepository) {
    instance.expenseRepository = expenseRepository;
  }

  public static void setCarRepository(
      ExpensesInputActivity instance, DeviceManager vehicleRepository) {
    instance.vehicleRepository = vehicleRepository;
  }
}
