/*
 * Holds a core type's key, code and title, which only same-package code or reflection can set.
 */
package telvetor.mobicar2.library.models.firmware;

/**
 * Описание структуры данных о типе ядра.
 */
@SuppressWarnings("unused")
public class FirmwareCoreType {
    int pk;
    String code;
    String title;

    public int getPk() {
        return pk;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

}
