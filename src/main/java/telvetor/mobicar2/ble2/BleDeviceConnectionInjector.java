/*
 * Dagger members injector for BleDeviceConnection. injectMembers takes one value from each
 * provider, hands context, event relay and database to ConnectionMembersInjector, and sets client
 * itself. The client field is package-private, so the static setClient, in the same package, can
 * assign it.
 */
package telvetor.mobicar2.ble2;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.ble.ConnectionMembersInjector;
import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;

public final class BleDeviceConnectionInjector implements MembersInjector<BleDeviceConnection> {
  private Provider<Context> contextProvider;
  private Provider<EventRelay> eventRelayProvider;
  private Provider<VehicleDatabase> databaseProvider;

  private Provider<RxBleClient> clientProvider;

  public BleDeviceConnectionInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> eventRelayProvider,
      Provider<VehicleDatabase> databaseProvider,
      Provider<RxBleClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.eventRelayProvider = eventRelayProvider;
    this.databaseProvider = databaseProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(BleDeviceConnection instance) {
    injectFields(instance);
  }


  public void injectFields(BleDeviceConnection instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseProvider.get());
    setClient(instance, clientProvider.get());
  }

  /**
   * The value is stored as given, so a null client is only noticed when the connection next uses
   * it.
   */
  public static void setClient(BleDeviceConnection instance, RxBleClient client) {
    instance.client = client;
  }
}
