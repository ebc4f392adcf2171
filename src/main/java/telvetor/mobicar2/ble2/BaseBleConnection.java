/*
 * Gives BleConnection subclasses a replaceable PhoneLocalProperties value: it starts as a new
 * default instance, setProperties swaps in the given object, and getLocalProperties returns that
 * same reference.
 */
package telvetor.mobicar2.ble2;

import android.content.Context;

import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;

public abstract class BaseBleConnection extends BleConnection {
  private PhoneLocalProperties properties = new PhoneLocalProperties();

  public BaseBleConnection(Context context, int connectionType) {
    super(context, connectionType);
  }

  public PhoneLocalProperties getLocalProperties() {
    return properties;
  }

  public void setProperties(PhoneLocalProperties properties) {
    this.properties = properties;
  }
}
