package telvetor.mobicar2.ble2;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.ble.ConnectionMembersInjector;

/**
 * Fills AlarmController. Shared connection fields go first, then eventBus2.
 */
public final class ConnectionInjector implements MembersInjector<AlarmController> {
  private Provider<Context> contextProvider;
  private Provider<EventRelay> storeProvider;
  private Provider<VehicleDatabase> loggerProvider;

  public ConnectionInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> storeProvider,
      Provider<VehicleDatabase> loggerProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(AlarmController instance) {
    injectFields(instance);
  }


  public void injectFields(AlarmController instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, storeProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, loggerProvider.get());

    // eventBus2 comes from its own storeProvider.get() call, separate from the one passed to
    // injectChangeListener.
    setDataStore(instance, storeProvider.get());
  }

  public static void setDataStore(AlarmController instance, EventRelay dataStore) {
    instance.eventBus2 = dataStore;
  }
}
