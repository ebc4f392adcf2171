/*
 * Decodes a reply whose first two bytes are an unsigned request id and a status, keeping every
 * remaining byte raw in logInfo. getLogInfo returns that same array, not a copy.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class DebugLogInfo {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;

    @Bin(type = BinType.BYTE_ARRAY)
    byte [] logInfo;

    static public DebugLogInfo getDebugLogInfo(byte[] data) throws IOException {

        return JBBPParser.prepare( "ubyte requestId;ubyte status;byte[_] logInfo;", JBBPBitOrder.LSB0).parse(data).mapTo(DebugLogInfo.class);

    }

    public byte[] getLogInfo() {
        return logInfo;
    }
}
