/*
 * Parses a reply made of a request id, a status byte and a list of two-byte trouble codes.
 * getOBD2ByteErrors fills the raw OBD2ByteError array. parseODBErrors reads that array and builds
 * a parallel array of decoded five-character Obd2Error values.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class OBD2ByteErrors {

    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin
    OBD2ByteError[] errors;

    public static OBD2ByteErrors getOBD2ByteErrors(final byte[] response) throws IOException {
        String formula = "ubyte requestId;" +
                "ubyte status;" +
                "errors [$count] { byte first; byte second;}";
        // The count is (length - 2) / 2, so a 7-byte reply yields 2 codes and its last byte is not
        // read.
        JBBPParser parser = JBBPParser.prepare(formula, JBBPBitOrder.LSB0);
        // The count comes from the length: JBBP 1.4.1 fails on a [_] list of structs that is empty.
        return parser.parse(response, null, (p, fields, name) -> (response.length - 2) / 2).mapTo(OBD2ByteErrors.class);
    }

    public OBD2ByteErrors(int requestId, int responseStatus) {
        this.requestId = requestId;
        this.status = responseStatus;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResponseStatus() {
        return status;
    }

/*
    OBD2 errors store in two byte word, in Big-endian order
 */
    public OBD2ByteError[] getErrors() {
        return errors;
    }

    /**
     * Returns null when no raw array was mapped; otherwise it returns one Obd2Error per raw entry,
     * in the same order.
     */
    public Obd2Error[] parseODBErrors() {
        Obd2Error[] res = null;

        if(errors != null) {
            res = new Obd2Error[errors.length];
            for (int i = 0; i < errors.length; i++) {
                OBD2ByteError en = errors[i];

                char k;
                // The top two bits of the first byte pick the letter; masking with 0xFF before the
                // shift keeps the byte's sign out of the result.
                switch ((en.getFirst() & 0xFF) >> 6) {
                    case 0:
                        k = 'P';
                        break;
                    case 1:
                        k = 'C';
                        break;
                    case 2:
                        k = 'B';
                        break;
                    case 3:
                        k = 'U';
                        break;
                    default:
                        k = ' ';
                }
                // The four digits come from bits 5-4 of the first byte and from the two nibbles of
                // the second byte, each printed as one hex digit. For the bytes 0x81 0x3A, bits
                // 7-6 are 2, which gives B, and the digits are 0, 1, 3 and A, so the code reads
                // B013A.
                char n = String.format("%01X", (en.getFirst() >> 4) & 0x3).toUpperCase().charAt(0);
                char x = String.format("%01X", (en.getFirst() & 0xF)).toUpperCase().charAt(0);
                char y = String.format("%01X", ((en.getSecond() & 0xFF) >> 4)).toUpperCase().charAt(0);
                char z = String.format("%01X", (en.getSecond() & 0xF)).toUpperCase().charAt(0);

                res[i] = new Obd2Error(k, n, x, y, z);
            }
        }
        return res;
    }
}
