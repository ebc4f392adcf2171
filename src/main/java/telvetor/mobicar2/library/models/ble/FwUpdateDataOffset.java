/*
 * Decodes a 10-byte firmware-update progress reply: four unsigned header bytes, then a
 * little-endian short build and a little-endian int byte count.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class FwUpdateDataOffset {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int requestStatus;
    @Bin(type = BinType.UBYTE)
    int requestParam;
    @Bin(type = BinType.UBYTE)
    int status;
    /**
     * This is a signed 16-bit read, so bytes FF FF give -1 and builds above 32767 come back
     * negative.
     */
    @Bin(type = BinType.SHORT)
    int build;
    /**
     * Also signed: values above 2147483647 come back negative.
     */
    @Bin(type = BinType.INT)
    int bytesTransferred;

    static public FwUpdateDataOffset getFwUpdateDataOffset(byte[] data) throws IOException {

        return JBBPParser.prepare("ubyte requestId;ubyte requestStatus;ubyte requestParam;ubyte status;<short build;<int bytesTransferred;", JBBPBitOrder.LSB0).parse(data).mapTo(FwUpdateDataOffset.class);

    }

    public int getStatus() {
        return status;
    }

    public int getBuild() {
        return build;
    }

    public int getBytesTransferred() {
        return bytesTransferred;
    }

}
