/*
 * Maps one entry of a write acknowledgement, a setting id and a result byte; only a result of 0
 * counts as written.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

public class SettingWriteResult {
    @Bin(type = BinType.USHORT)
    int id;
    @Bin(type = BinType.UBYTE)
    int result;

    public Integer getId() {
        return this.id;
    }

    public boolean isWritten() {
        return result == 0;
    }
}
