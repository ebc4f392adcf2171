/*
 * UUIDs for the phone's GATT server side: a service UUID and its characteristics, plus the WRITE
 * and READ characteristics that ServerBleConnection uses over its short client link.
 */
package telvetor.mobicar2.ble2;

import java.util.UUID;

public class ServerUuids {
    public final static UUID SERVER_SERVICE_UUID = UUID.fromString("ACEB0200-8BB0-4AC3-9B55-05D7052A89C5");

    public final static UUID SERVER_STATUS_UUID = UUID.fromString("ACEB0201-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID SERVER_COMMAND_UUID = UUID.fromString("ACEB0202-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID SERVER_PROPERTIES_UUID = UUID.fromString("ACEB0203-8BB0-4AC3-9B55-05D7052A89C5");
    /**
     * The standard Bluetooth client characteristic configuration descriptor, which a client writes
     * to turn notifications on.
     */
    public final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static UUID SERVER_NOTIFY_UUID = UUID.fromString("ACEB0204-8BB0-4AC3-9B55-05D7052A89C5");

    public final static UUID SERVER_WRITE_UUID = UUID.fromString("ACEB0102-8BB0-4AC3-9B55-05D7052A89C5");
    public final static UUID SERVER_READ_UUID = UUID.fromString("ACEB0101-8BB0-4AC3-9B55-05D7052A89C5");
}
