/*
 * Integer identifier constants, one per name, consecutive in name order.
 */
package app.basic.runtime;

public final class ActivityIds {
	public static final int autocamera=0x7f050000;
	public static final int listrow=0x7f050001;
	public static final int listrowfile=0x7f050002;
	public static final int run=0x7f050003;
}
