/*
 * Maps the first four bytes of a flash-mode write reply onto unsigned request and parameter id and
 * status fields, each from 0 to 255. getChunk returns this header, and its fields have no getters,
 * so only code in this package reads them.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class FlashModeWriteHeader {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int requestStatus;
    @Bin(type = BinType.UBYTE)
    int parameterId;
    @Bin(type = BinType.UBYTE)
    int parameterStatus;

    static public FlashModeWriteHeader getChunk(byte[] data) throws IOException {

        return JBBPParser.prepare("ubyte requestId;ubyte requestStatus;ubyte parameterId;ubyte parameterStatus;", JBBPBitOrder.LSB0).parse(data).mapTo(FlashModeWriteHeader.class);

    }
}
