/*
 * Dagger factory for the BLE client: each get calls AppModule.provideRxBleClient, which runs
 * RxBleClient.create on the module's context; it keeps no instance, and a null result throws
 * NullPointerException.
 */
package telvetor.mobicar2.app;

import com.polidea.rxandroidble.RxBleClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RxBleClientFactory implements Factory {
  private final AppModule module;

  public RxBleClientFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getRxBleClient();
  }

  public RxBleClient getRxBleClient() {
    return Preconditions.checkNotNull(module.provideRxBleClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RxBleClient> create(AppModule module) {
    return new RxBleClientFactory(module);
  }
}
