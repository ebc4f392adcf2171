/*
 * Parses a reply that lists the device's settings: a request id, a status, then entries that each
 * hold a little-endian id, a length byte and that many value bytes, read until the data ends.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.JBBPMapper;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class Settings {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin
    Setting[] settings;

    public static Settings getSettings(final byte[] respond) throws IOException {
        String formula = "ubyte requestId;" +
                "ubyte status;" +
                "settings [_] {" +
                "   <ushort id;" +
                "   ubyte length;" +
                "   byte[length] value;" +
                "}";
        // JBBP 1.4.1 fails on a [_] list of structs that is empty: an empty reply leaves settings null.
        JBBPParser parser = JBBPParser.prepare(formula, JBBPBitOrder.LSB0, JBBPParser.FLAG_SKIP_REMAINING_FIELDS_IF_EOF);
        // The ignore-missing flag lets the mapping succeed when the list was skipped. Example: 01
        // 00 02 00 02 05 00 gives requestId 1, status 0 and one setting with id 2 and value 05 00.
        return parser.parse(respond).mapTo(Settings.class, JBBPMapper.FLAG_IGNORE_MISSING_VALUES);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public Setting[] getSettings() {
        return settings;
    }
}
