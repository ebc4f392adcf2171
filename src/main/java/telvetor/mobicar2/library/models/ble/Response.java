/*
 * Reads only the first two bytes of a device reply, a request id and a status, each as an unsigned
 * value from 0 to 255. The other reply classes begin with the same two fields.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class Response {

    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;

    public static Response getResponce(final byte[] response) throws IOException {
        JBBPParser parser = JBBPParser.prepare("ubyte requestId;ubyte status;", JBBPBitOrder.LSB0);
        return parser.parse(response).mapTo(Response.class);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

}
