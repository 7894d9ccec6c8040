/*
 * Base of the runtime's typed values: create maps a numeric type code to a fresh empty value of a
 * subtype, and the instance hooks do nothing here.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class Value {

	public int type;

	public boolean enabled;

	public Value(int t, boolean en) {
		type = t;
		enabled = en;
	}

	/**
	 * Maps a type code to an empty value; an unknown code or out-of-memory reports an error
	 * through Run.setError and returns null.
	 */
	public static Value create(int type) {
		try {
			if (type == 1009) {
				return new TaggedValue(0);
			} else if (type == 1010) {
				return new ObjectArrayValue(false, 0);
			} else if (type == 1002) {
				return new StringValue(false, "");
			} else if (type == 1003) {
				return new DoubleValue(false, 0.0);
			} else if (type == 1004) {
				return new DoubleArrayValue(false, false);
			} else if (type == 1005) {
				return new StringArrayValue(false, false);
			} else {
				Run.setError(ErrorCode.ERR_CREATEVARIABLE, null);
			}
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
		}
		return null;
	}

	/**
	 * Wraps this value in an ArrayVariable and returns that wrapper's copy, not this object.
	 */
	public Value resolve() {
		return new ArrayVariable(this).copy();
	}

	/**
	 * Appends nothing and returns the same builder, so calls can still be chained.
	 */
	public StringBuilder appendTo(StringBuilder buf) {
		return buf;
	}

	public void accept(SaveBuffer buf) {

	}

	public void reset() {

	}

}
