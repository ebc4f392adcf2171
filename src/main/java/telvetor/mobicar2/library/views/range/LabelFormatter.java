/*
 * Turns a thumb's raw label text into the string that is drawn above it.
 */
package telvetor.mobicar2.library.views.range;

public interface LabelFormatter {
    public String format(String value);
}
