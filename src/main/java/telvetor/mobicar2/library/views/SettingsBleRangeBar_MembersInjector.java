package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets SettingsBleRangeBar's injected fields. They are package-private, so this class stays in its
 * package.
 */
public final class SettingsBleRangeBar_MembersInjector {

  public static void setSettingsStore(SettingsBleRangeBar instance, DeviceManager settingsStore) {
    instance.bleManager = settingsStore;
  }

  public static void setBleManager(SettingsBleRangeBar instance, EventRelay bleManager) {
    instance.deviceProvider = bleManager;
  }
}
