/*
 * Fills the four injected fields of a DeviceAddPresenter from providers handed to the constructor.
 * injectMembers casts its argument and passes it to injectFields. injectFields calls each
 * provider's get once and hands the result to a static setter, which writes the presenter's
 * package-private field directly.
 */
package telvetor.mobicar2.activities;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.images.DeviceManager;

public final class DeviceAddMembersInjector implements MembersInjector {
  private Provider<DeviceManager> carRepositoryProvider;
  private Provider<GattServerManager> gattServerManagerProvider;
  private Provider<RxBleClient> scannerProvider;
  private Provider<Context> contextProvider;

  public DeviceAddMembersInjector(
      Provider<DeviceManager> carRepositoryProvider,
      Provider<GattServerManager> gattServerManagerProvider,
      Provider<RxBleClient> scannerProvider,
      Provider<Context> contextProvider) {
    this.carRepositoryProvider = carRepositoryProvider;
    this.gattServerManagerProvider = gattServerManagerProvider;
    this.scannerProvider = scannerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // If the argument is not a DeviceAddPresenter, this cast throws ClassCastException.
    injectFields((DeviceAddPresenter) instance);
  }

  public void injectFields(DeviceAddPresenter instance) {
    setCarRepository(instance, carRepositoryProvider.get());
    setGattServerManager(instance, gattServerManagerProvider.get());
    setScanner(instance, scannerProvider.get());
    setContext(instance, contextProvider.get());
  }

  /**
   * These setters are static, so a caller can set one field without any provider. Each target
   * field must stay non-private in DeviceAddPresenter, or this write does not compile.
   */
  public static void setCarRepository(DeviceAddPresenter instance, DeviceManager carRepository) {
    instance.carRepository = carRepository;
  }

  public static void setGattServerManager(DeviceAddPresenter instance, GattServerManager gattServerManager) {
    instance.gattServerManager = gattServerManager;
  }

  public static void setScanner(DeviceAddPresenter instance, RxBleClient scanner) {
    instance.scanner = scanner;
  }

  public static void setContext(DeviceAddPresenter instance, Context context) {
    instance.context = context;
  }
}
