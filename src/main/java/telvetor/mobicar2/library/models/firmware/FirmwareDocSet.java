/*
 * Holds a document set's key and title, plus two integer lists for documents and CAN entries.
 * There is no constructor with arguments and there are no setters, so the lists stay null unless
 * filled from outside.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.List;

/**
 * Описание структуры данных о наборе документов.
 */
@SuppressWarnings("all")
public class FirmwareDocSet {
    int pk;
    List<Integer> documents;
    List<Integer> cans;
    String title;

    public int getPk() {
        return pk;
    }

    public List<Integer> getDocuments() {
        return documents;
    }

    public List<Integer> getCans() {
        return cans;
    }

    public String getTitle() {
        return title;
    }
}
