/*
 * Dagger factory that builds GattServerManager through GattServerModule, drawing a Context and a
 * NotificationHelper from their providers on each get call.
 */
package telvetor.mobicar2.ble;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import telvetor.mobicar2.notifications.NotificationHelper;

public final class GattServerManagerFactory implements Factory<GattServerManager> {
  private final GattServerModule module;

  private final Provider<Context> contextProvider;

  private final Provider<NotificationHelper> reporterProvider;

  public GattServerManagerFactory(
      GattServerModule module,
      Provider<Context> contextProvider,
      Provider<NotificationHelper> reporterProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.reporterProvider = reporterProvider;
  }

  @Override
  public GattServerManager get() {
    // A null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideGattServer(contextProvider.get(), reporterProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the module and providers in a new factory.
   */
  public static Factory<GattServerManager> create(
      GattServerModule module,
      Provider<Context> contextProvider,
      Provider<NotificationHelper> reporterProvider) {
    return new GattServerManagerFactory(module, contextProvider, reporterProvider);
  }
}
