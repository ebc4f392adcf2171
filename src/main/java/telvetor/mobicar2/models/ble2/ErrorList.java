/*
 * Presents an already built array of Obd2Error through the OBD2ByteErrors type, so parseODBErrors
 * returns that array instead of parsing bytes.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.OBD2ByteErrors;
import telvetor.mobicar2.library.models.ble.Obd2Error;

public class ErrorList extends OBD2ByteErrors {

    Obd2Error[] errors;

    public ErrorList(Obd2Error[] errors) {
        // Passes the fixed values 0x0043 and 0 to the base constructor.
        super(0x0043, 0);
        this.errors = errors;
    }

    @Override
    public Obd2Error[] parseODBErrors() {
        return errors;
    }
}
