/*
 * Splits a frame into a leading unsigned counter byte (0–255) and a data array holding every byte
 * after it. A 20-byte frame yields 19 data bytes, and a 1-byte frame yields an empty array.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class Chunk {
    @Bin(type = BinType.UBYTE)
    int counter;
    @Bin
    byte [] data;

    static public Chunk getChunk(byte[] data) throws IOException {

        return JBBPParser.prepare("ubyte counter;" +
                "byte [_] data;", JBBPBitOrder.LSB0).parse(data).mapTo(Chunk.class);

    }

    public int getCounter() {
        return counter;
    }

    public byte[] getData() {
        return data;
    }
}
