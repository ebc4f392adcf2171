package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets BtStateView's injected field. It is package-private, so this class stays in its package.
 */
public final class BtStateView_MembersInjector {

  public static void setSettingsStore(BtStateView instance, DeviceManager settingsStore) {
    instance.vehicleRepository = settingsStore;
  }
}
