/*
 * Dagger members injector that fills a BleConnection's context, eventRelay and vehicleDatabase
 * fields from three providers. injectMembers delegates to injectDependencies, which calls get once
 * on each provider per injection, in that order, and passes each result to the matching static
 * setter.
 */
package telvetor.mobicar2.library.ble;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;

public final class ConnectionMembersInjector implements MembersInjector<BleConnection> {
  private Provider<Context> contextProvider;

  private Provider<EventRelay> changeListenerProvider;

  private Provider<VehicleDatabase> databaseProvider;

  public ConnectionMembersInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> changeListenerProvider,
      Provider<VehicleDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.changeListenerProvider = changeListenerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(BleConnection instance) {
    injectDependencies(instance);
  }

  public void injectDependencies(BleConnection instance) {
    injectContext(instance, contextProvider.get());
    injectChangeListener(instance, changeListenerProvider.get());
    injectDatabase(instance, databaseProvider.get());
  }

  /**
   * Each static setter writes one field directly, so a caller can set a single dependency without
   * going through the providers.
   */
  public static void injectContext(BleConnection instance, Context context) {
    instance.context = context;
  }

  public static void injectChangeListener(BleConnection instance, EventRelay changeListener) {
    instance.eventRelay = changeListener;
  }

  public static void injectDatabase(BleConnection instance, VehicleDatabase database) {
    instance.vehicleDatabase = database;
  }
}
