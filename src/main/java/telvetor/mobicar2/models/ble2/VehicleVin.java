/*
 * Carries a VIN string, stored and returned as given, with null allowed.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.VINCode;

public class VehicleVin extends VINCode {
    private String vin;

    public VehicleVin(String vin) {
        this.vin = vin;
    }

    @Override
    public String getVin() {
        return vin;
    }
}
