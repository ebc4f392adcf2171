package telvetor.mobicar2.library.views;

import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Sets SettingsBleSpinner's injected fields. They are package-private, so this class stays in its
 * package.
 */
public final class SettingsBleSpinner_MembersInjector {

  public static void setDeviceManager(SettingsBleSpinner instance, DeviceManager deviceManager) {
    instance.bleRepository = deviceManager;
  }

  public static void setEventRelay(SettingsBleSpinner instance, EventRelay eventRelay) {
    instance.eventRelay = eventRelay;
  }
}
