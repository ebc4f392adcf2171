package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets BtStateView's injected field. It is package-private, so this class stays in its package.
 */
public final class BtStateView_MembersInjector {

  public static void setDeviceManager(BtStateView instance, DeviceManager deviceManager) {
    instance.vehicleRepository = deviceManager;
  }
}
