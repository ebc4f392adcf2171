/*
 * Unchecked library exception whose caller-given message is returned by getLocalizedMessage, while
 * toString prints a fixed text.
 */
package telvetor.mobicar2.library.exception;

public class SettingsNotStoredException extends LibraryException {

    private final String message;

    public SettingsNotStoredException(String message) {
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name.
        return getClass().getSimpleName() + "{Settings not stored}";
    }
}
