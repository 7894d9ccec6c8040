package app.config;

/**
 * Holds a static integer value shared across the program.
 */
public class SharedConfig {

    /**
     * Mutable, unsynchronized static with no accessors; every class reads and writes this one
     * field directly.
     */
    public static int value;
}
