package telvetor.mobicar2.ble2;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.ble.ConnectionMembersInjector;
import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.events.EventRelay;

/**
 * Fills BleDeviceConnection's fields. Shared connection fields go first, then the client.
 */
public final class BleDeviceConnectionInjector implements MembersInjector<BleDeviceConnection> {
  private Provider<Context> contextProvider;
  private Provider<EventRelay> storeProvider;
  private Provider<VehicleDatabase> loggerProvider;

  private Provider<RxBleClient> clientProvider;

  public BleDeviceConnectionInjector(
      Provider<Context> contextProvider,
      Provider<EventRelay> storeProvider,
      Provider<VehicleDatabase> loggerProvider,
      Provider<RxBleClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.loggerProvider = loggerProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(BleDeviceConnection instance) {
    injectFields(instance);
  }


  public void injectFields(BleDeviceConnection instance) {
    // storeProvider supplies the EventRelay and loggerProvider the VehicleDatabase, whatever their
    // names suggest.
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, storeProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, loggerProvider.get());
    // The constructor calls client.getBleDevice right after injection, so client has to be set by
    // this point.
    setClient(instance, clientProvider.get());
  }

  public static void setClient(BleDeviceConnection instance, RxBleClient client) {
    instance.client = client;
  }
}
