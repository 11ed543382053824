/*
 * Mutable holder for two strings, assigned together by the constructor.
 */
package us.zalmenix.tubeplayer.drawing;

public final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
