/*
 * Describes one document: its key, title, description, document file name and an integer kind.
 */
package telvetor.mobicar2.library.models.firmware;

/**
 * Описание структуры данных о документах.
 */

@SuppressWarnings("unused")
public class FirmwareDocument {

    int pk;
    String title;
    String desc;
    String doc_file;
    int dockind;

    /**
     * Every field takes the parameter of the same name, so the assignment order does not matter;
     * callers must match pk, title, desc, doc_file, dockind.
     */
    public FirmwareDocument(int pk, String title, String desc, String doc_file, int dockind) {
        this.pk = pk;
        this.desc = desc;
        this.doc_file = doc_file;
        this.dockind = dockind;
        this.title = title;
    }

    public int getPk() {
        return pk;
    }

    public String getDesc() {
        return desc;
    }

    public String getDocFile() {
        return doc_file;
    }

    public int getDockind() {
        return dockind;
    }

    public String getTitle() {
        return title;
    }
}
