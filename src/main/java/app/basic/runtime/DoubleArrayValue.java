/*
 * Stores a numeric BASIC array as a flat double array and implements assignment, power and
 * multiplication against another array, plus saving and loading through SaveBuffer text. An
 * operand with its owned flag set acts as a single value: its first element is applied to every
 * element. Otherwise shapes must match, except that assign reshapes the target to the operand's
 * shape. Errors are reported through Run.setError together with a false return.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class DoubleArrayValue extends ArrayValue {

    public double[] values;

    @Override
    public StringBuilder appendTo(StringBuilder b) {
        // Saved form, tab-separated: the type code, the dimension count and sizes, the element
        // count, then each value; dimensions {2,3} give "1004\t2\t2\t3\t6\t" followed by six
        // numbers.
        if (b.length() > 0) b.append('\t');

        SaveBuffer.appendInt(b, 1004);
        b.append('\t');
        SaveBuffer.appendIntArray(b, getDims());
        b.append('\t');
        if (values != null) {
            SaveBuffer.appendInt(b, values.length);
            for (double d : values) {
                b.append('\t');
                SaveBuffer.appendDouble(b, d);
            }
        }

        return b;
    }

    /**
     * The new storage starts with every element at 0.0; if setDims rejects the shape, no storage
     * is allocated and values keeps its old array.
     */
    public boolean allocate(int[] newDims) {
        if (!setDims(newDims)) return false;

        try {
            values = new double[totalLength()];
        } catch (OutOfMemoryError error) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return false;
        }

        if (values == null) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return false;
        }

        return (true);
    }

    public boolean powerAssign(DoubleArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = Run.normalize(Math.pow(values[i], value.values[0]));
        } else {
            // Shapes must match exactly here; unlike assign, this method never reshapes the
            // target.
            if (!sameShape(value)) {
                Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
                return false;
            }
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = Run.normalize(Math.pow(values[i], value.values[i]));
        }

        return true;
    }

    public DoubleArrayValue copy() {
        DoubleArrayValue copy;

        // The copy keeps the owned flag: a copy of an owned operand broadcasts its first element
        // as the operand does.
        copy = new DoubleArrayValue(false, owned, getDims());
        if (!copy.assign(this)) return null;

        return copy;
    }

	@Override
	public void accept(SaveBuffer buf) {
		int i, len;
		double d;
		double[] values;

        // The first token must be 1004; any other code sets ERR_LOADCODEERROR_DIMFLT and leaves
        // the element storage as it was.
        switch (buf.readInt()) {
        case 1004:

            // Get the array dimensions.
            int[] dim = buf.readIntArray();
			if (dim == null) return;
			allocate(dim);

            // Get array values.
			len = buf.readInt();
			values = null;
			// An emptied array keeps the empty values that allocate gave it.
			if (len < 1) return;

			// The values array takes the saved element count, replacing the array allocate sized
			// from the dimensions. If the buffer ends before the count is reached, the remaining
			// elements stay 0.0. An unparseable number discards all values and sets
			// ERR_OUTOFMEMORY.
			values = new double[len];
			for (i = 0; i < len && buf.position < buf.buffer.length(); i++) {
				try {
					d = Double.parseDouble(buf.readToken());
				} catch (Exception e) {
					values = null;
					break;
				}
				values[i] = d;
			}
            break;

        default:
			Run.setError(ErrorCode.ERR_LOADCODEERROR_DIMFLT, null);
            return;
        }

		// Were the values read?
		if (values != null) {
            this.values = values;
        } else {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return;
		}
    }

    public boolean multiplyAssign(DoubleArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = Run.normalize(values[i] * value.values[0]);
        } else {
            if (!sameShape(value)) {
                Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
                return false;
            }
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = Run.normalize(values[i] * value.values[i]);
        }

        return true;
    }

    public boolean assign(DoubleArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = value.values[0];
        } else {
            // allocate runs only when the shapes differ, so assigning a 2x2 array to a 3-element
            // one reshapes the target to {2,2} and then copies four values.
            if (!sameShape(value) && !allocate(value.getDims())) {
                Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
                return false;
            }
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = value.values[i];
        }

        return true;
    }

    public DoubleArrayValue(boolean lite, boolean owned) {
        super(1004, lite, owned);
        allocate(new int[]{1});
    }

    public DoubleArrayValue(boolean lite, boolean owned, int[] dim) {
        super(1004, lite, owned);
        allocate(dim);
    }

    public DoubleArrayValue(boolean lite, boolean owned, int[] dim, double[] values) {
        super(1004, lite, owned);
        // The caller's array becomes the element storage directly, without a copy or an
        // allocation.
        setDims(dim);
        this.values = values;
    }

    public void setValues(double[] values) {
        this.values = values;
    }

    @Override
    public void reset() {
        // new int[1] is {0}, so after reset the array has one empty dimension and no elements.
        allocate(new int[1]);
        super.reset();
    }

    public boolean bitwiseNotAll() {
        int i, len;

        // Each element is truncated to an int before the bitwise complement, so 5.7 becomes 5 and
        // then -6.
        for (i = 0, len = totalLength(); i < len; i++) values[i] = ~(int)values[i];
        return true;
    }

}
