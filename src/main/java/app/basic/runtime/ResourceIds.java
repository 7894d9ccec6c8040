/*
 * Fixed integer resource identifiers for the device filter and settings entries.
 */
package app.basic.runtime;

public final class ResourceIds {
    public static final int device_filter=0x7f080000;
    public static final int settings=0x7f080001;
}
