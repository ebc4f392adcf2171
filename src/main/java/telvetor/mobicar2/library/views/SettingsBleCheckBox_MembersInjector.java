package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets SettingsBleCheckBox's injected fields. They are package-private, so this class stays in its
 * package.
 */
public final class SettingsBleCheckBox_MembersInjector {

  public static void setDeviceManager(SettingsBleCheckBox instance, DeviceManager deviceManager) {
    instance.bleManager = deviceManager;
  }

  public static void setEventRelay(SettingsBleCheckBox instance, EventRelay eventRelay) {
    instance.deviceProvider = eventRelay;
  }
}
