/*
 * Reads a pin code from raw bytes. JBBP parses one signed 16-bit little-endian field (the '<'
 * prefix), and mapTo copies it into the @Bin-annotated pinCode field by its name.
 */
package telvetor.mobicar2.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;

import java.io.IOException;

@Bin
public class Pin {
    short pinCode;

    public static Pin getPin(byte[] data) throws IOException {
        return JBBPParser.prepare(
                "<short pinCode;", JBBPBitOrder.LSB0
        ).parse(data).mapTo(Pin.class);
    }

    public short getPinCode() {
        return pinCode;
    }
}
