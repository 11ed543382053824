/*
 * Mutable box around one int, read and replaced through its getter and setter; it starts at zero.
 */
package us.zalmenix.tubeplayer.drawing;

public final class ValueHolder {
    private int value;

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int i) {
        this.value = i;
    }
}
