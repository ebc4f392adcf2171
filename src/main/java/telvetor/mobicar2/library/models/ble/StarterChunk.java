/*
 * Splits one incoming chunk into a counter byte, a signed little-endian 16-bit length, and every
 * byte after them as data0.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class StarterChunk {
    @Bin(type = BinType.UBYTE)
    int counter;
    @Bin
    short packetLength;
    @Bin
    byte[] data0;

    public static StarterChunk getStarterChunk(final byte[] response) throws IOException {
        // For 05 10 00 AA BB, counter is 5, packetLength is 16 and data0 holds AA BB; a chunk of
        // exactly three bytes leaves data0 empty.
        JBBPParser parser = JBBPParser.prepare("ubyte counter;<short packetLength;byte [_] data0;", JBBPBitOrder.LSB0);
        return parser.parse(response).mapTo(StarterChunk.class);
    }

    public int getCounter() {
        return counter;
    }

    public short getPacketLength() {
        return packetLength;
    }

    public byte[] getData0() {
        return data0;
    }

}
