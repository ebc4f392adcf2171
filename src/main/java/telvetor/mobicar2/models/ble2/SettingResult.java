/*
 * Result of writing one setting: its id and a write code.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.SettingWriteResult;

public class SettingResult extends SettingWriteResult {
    private int id;
    private int writeCode;

    public SettingResult(int id, int writeCode) {
        this.id = id;
        this.writeCode = writeCode;
    }

    @Override
    public Integer getId() {
        // The int id is boxed into an Integer, so the result is never null.
        return id;
    }

    @Override
    public boolean isWritten() {
        // Only code 0 counts as written; every other code, negatives included, reports failure.
        return writeCode == 0;
    }
}
