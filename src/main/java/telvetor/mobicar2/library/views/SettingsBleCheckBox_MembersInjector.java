package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.events.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets SettingsBleCheckBox's injected fields. They are package-private, so this class stays in its
 * package.
 */
public final class SettingsBleCheckBox_MembersInjector {

  public static void setSettingsStore(SettingsBleCheckBox instance, DeviceManager settingsStore) {
    instance.bleManager = settingsStore;
  }

  public static void setBleManager(SettingsBleCheckBox instance, EventRelay bleManager) {
    instance.deviceProvider = bleManager;
  }
}
