/*
 * Reads the first byte of a frame as an unsigned value and returns that number, from 0 to 255. The
 * Counter built by mapTo only carries it.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class Counter {
    @Bin(type = BinType.UBYTE)
    int counter;

    static public int getCounter(byte[] data) throws IOException {

        return JBBPParser.prepare("ubyte counter;", JBBPBitOrder.LSB0).parse(data).mapTo(Counter.class).counter;

    }
}
