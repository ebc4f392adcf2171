/*
 * Dagger members injector for ServerBleConnection. Each injectMembers call takes a value from
 * every provider: context, event relay and database go through ConnectionMembersInjector, then
 * client and connectionManager are set directly. The static setters can write the package-private
 * @Inject fields because this class shares their package.
 */
package telvetor.mobicar2.ble2;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.ble.ConnectionMembersInjector;
import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;

public final class ServerBleConnectionInjector implements MembersInjector<ServerBleConnection> {
  private Provider<Context> contextProvider;
  private Provider<EventRelay> eventRelayProvider;
  private Provider<VehicleDatabase> databaseProvider;

  private Provider<RxBleClient> clientProvider;
  private Provider<GattServerManager> connectionManagerProvider;

  public ServerBleConnectionInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> eventRelayProvider,
      Provider<VehicleDatabase> databaseProvider,
      Provider<RxBleClient> clientProvider,
      Provider<GattServerManager> connectionManagerProvider) {
    this.contextProvider = contextProvider;
    this.eventRelayProvider = eventRelayProvider;
    this.databaseProvider = databaseProvider;
    this.clientProvider = clientProvider;
    this.connectionManagerProvider = connectionManagerProvider;
  }

  @Override
  public void injectMembers(ServerBleConnection instance) {
    injectFields(instance);
  }


  /**
   * get() is called once per field on every injection, so an unscoped provider yields new objects
   * for each instance injected, while a scoped one hands out the same object.
   */
  public void injectFields(ServerBleConnection instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseProvider.get());
    setClient(instance, clientProvider.get());
    setConnectionManager(instance, connectionManagerProvider.get());
  }

  public static void setClient(ServerBleConnection instance, RxBleClient client) {
    instance.client = client;
  }

  public static void setConnectionManager(
      ServerBleConnection instance, GattServerManager connectionManager) {
    instance.connectionManager = connectionManager;
  }
}
