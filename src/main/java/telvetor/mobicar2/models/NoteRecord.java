/*
 * Holds a date, a title and a note text, all set at construction. The Date object is kept by
 * reference, so later changes to it show through getDate.
 */
package telvetor.mobicar2.models;

import java.util.Date;

public class NoteRecord {

    private Date date;
    private String title;
    private String note;

    public NoteRecord(Date date, String title, String note) {
        this.date = date;
        this.title = title;
        this.note = note;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }
}
