package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets SettingsBleRangeBar's injected fields. They are package-private, so this class stays in its
 * package.
 */
public final class SettingsBleRangeBar_MembersInjector {

  public static void setDeviceManager(SettingsBleRangeBar instance, DeviceManager deviceManager) {
    instance.bleManager = deviceManager;
  }

  public static void setEventRelay(SettingsBleRangeBar instance, EventRelay eventRelay) {
    instance.deviceProvider = eventRelay;
  }
}
