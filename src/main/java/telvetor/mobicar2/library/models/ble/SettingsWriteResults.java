package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

/**
 * Reply layout: request id, status, then 3-byte results until the data ends. Each result is a
 * little-endian id and a result byte.
 */
public class SettingsWriteResults {

    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin
    SettingWriteResult[] results;

    public static SettingsWriteResults getSettingsWriteResults(final byte[] respond) throws IOException {
        String formula = "ubyte requestId;" +
                "ubyte status;" +
                "results [_] {" +
                "   <ushort id;" +
                "   ubyte result;" +
                "}";
        JBBPParser parser = JBBPParser.prepare(formula, JBBPBitOrder.LSB0);
        return parser.parse(respond).mapTo(SettingsWriteResults.class);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public SettingWriteResult[] getResults() {
        return results;
    }
}
