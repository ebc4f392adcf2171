/*
 * Dagger members injector for AlarmController that sets its context, change listener and database
 * through ConnectionMembersInjector, and then its progressRelay field. Each value comes from a
 * provider get() call at injection time, so the providers' scoping decides whether instances are
 * shared between fields or between injected objects.
 */
package telvetor.mobicar2.ble2;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.ble.ConnectionMembersInjector;

/**
 * Fills AlarmController. Shared connection fields go first, then progressRelay.
 */
public final class ConnectionInjector implements MembersInjector<AlarmController> {
  private Provider<Context> contextProvider;
  private Provider<EventRelay> eventRelayProvider;
  private Provider<VehicleDatabase> databaseProvider;

  public ConnectionInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> eventRelayProvider,
      Provider<VehicleDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.eventRelayProvider = eventRelayProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(AlarmController instance) {
    injectFields(instance);
  }


  public void injectFields(AlarmController instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseProvider.get());

    // progressRelay comes from its own eventRelayProvider.get() call, separate from the one passed
    // to injectChangeListener.
    setProgressRelay(instance, eventRelayProvider.get());
  }

  /**
   * Writes the package-visible field directly; the relay is stored as given, null included.
   */
  public static void setProgressRelay(AlarmController instance, EventRelay progressRelay) {
    instance.progressRelay = progressRelay;
  }
}
