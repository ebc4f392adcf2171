/*
 * Reports firmware details through CoreInfo using a stored build number.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.CoreInfo;
import telvetor.mobicar2.library.models.ble.FwVersion;

public class FirmwareInfo extends CoreInfo {
    private final int build;
    public FirmwareInfo(int build) {
        this.build = build;
    }

    @Override
    public FwVersion getVersion() {
        // Returns a new default-constructed FwVersion on every call, so two calls never return the
        // same object.
        return new FwVersion();
    }

    @Override
    public int getBuild() {
        return build;
    }
}
