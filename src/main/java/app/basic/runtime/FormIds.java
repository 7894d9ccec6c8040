/*
 * One integer identifier constant, kept in its own final class.
 */
package app.basic.runtime;

public final class FormIds {
	public static final int forminjectcode=0x7f060001;
}
