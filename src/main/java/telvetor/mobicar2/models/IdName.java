/*
 * Immutable pairing of a long key with a name string; only the name has a getter.
 */
package telvetor.mobicar2.models;

public class IdName {
    private final long key;
    private final String name;

    public IdName(long key, String value) {
        this.key = key;
        this.name = value;
    }

    public String getName() {
        return name;
    }
}
