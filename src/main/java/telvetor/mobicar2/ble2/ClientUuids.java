/*
 * GATT characteristic UUIDs used when the phone is the client; BleDeviceConnection reads STATUS,
 * writes COMMAND and PROPERTIES, and both subscribes to and writes NOTIFY.
 */
package telvetor.mobicar2.ble2;

import java.util.UUID;

public class ClientUuids {
    public final static UUID STATUS_UUID = UUID.fromString("ACEB0301-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID COMMAND_UUID = UUID.fromString("ACEB0302-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID PROPERTIES_UUID = UUID.fromString("ACEB0303-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID NOTIFY_UUID = UUID.fromString("ACEB0304-8BB0-4AC3-9B55-05D7052A89C5");
}
