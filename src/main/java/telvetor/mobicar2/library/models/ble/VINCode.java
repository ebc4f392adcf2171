/*
 * Parses a reply that carries a vehicle identification number: a request id, a status and exactly
 * 17 bytes, which getVin turns into text.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class VINCode {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin
    byte[] vin;

    public static VINCode getVINCode(final byte[] response) throws IOException {
        JBBPParser parser = JBBPParser.prepare("ubyte requestId;ubyte status;byte [17] vin;", JBBPBitOrder.LSB0);
        return parser.parse(response).mapTo(VINCode.class);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Each of the 17 bytes becomes one character, decoded as US-ASCII.
     */
    public String getVin() {
        try {
            return new String(vin, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }
}
