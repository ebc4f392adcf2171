/*
 * Parses the reply to a settings write: a request id, a status, then one three-byte entry per
 * setting, each a little-endian id and a result byte, mapped onto SettingWriteResult.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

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
                "results [$count] {" +
                "   <ushort id;" +
                "   ubyte result;" +
                "}";
        // With three bytes per entry, an 11-byte reply gives (11 - 2) / 3 = 3 results; leftover
        // bytes that don't fill an entry are not read.
        JBBPParser parser = JBBPParser.prepare(formula, JBBPBitOrder.LSB0);
        // The count comes from the length: JBBP 1.4.1 fails on a [_] list of structs that is empty.
        return parser.parse(respond, null, (p, fields, name) -> (respond.length - 2) / 3).mapTo(SettingsWriteResults.class);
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
