/*
 * Pairs a text with a long timestamp; both are public, starting at zero and null.
 */
package app.basic.runtime;

public class StampedText {
    public long timestamp;
    public String text;
}
