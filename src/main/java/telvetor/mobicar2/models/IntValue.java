/*
 * Wraps a single int that is fixed at construction, since there is no setter.
 */
package telvetor.mobicar2.models;

public class IntValue {
    private int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
