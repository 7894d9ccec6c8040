/*
 * Keeps a BASIC string array as a flat String array, where a null element stands for an unset
 * string that getValue reads as empty. It assigns, appends and copies against other string arrays,
 * treating an owned operand as a single value applied to every element. It saves and loads itself
 * as URL-encoded tokens through SaveBuffer, and reports errors through Run.setError.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringArrayValue extends ArrayValue {

    public String[] values;

    @Override
    public StringBuilder appendTo(StringBuilder b) {
        // Saved form: type code 1005, the dimension count and sizes, the element count, then each
        // element as UTF-8 URL-encoded text. A null element becomes an empty token, which loads
        // back as "" rather than null.
        if (b.length() > 0)
            b.append('\t');

        SaveBuffer.appendInt(b, 1005);
        b.append('\t');
        SaveBuffer.appendIntArray(b, getDims());
        b.append('\t');
        if (values != null) {
            SaveBuffer.appendInt(b, values.length);
            for (String s: values) {
                try {
                    b.append('\t');
                    // Strings are URL-encoded so that tabs inside them cannot split tokens; an
                    // unset element is an empty token.
                    if (s != null) b.append(URLEncoder.encode(s, "UTF-8"));
                } catch (Exception e) {
                    // An encoding failure records the error, but the loop goes on and leaves an
                    // empty token for that element.
                    Run.setError(ErrorCode.ERR_SAVECODEFORMATERROR, e.getMessage());
                } catch (Error e) {
                    Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                }
            }
        }

        return b;
    }

    public boolean allocate(int[] newDims) {
        if (!setDims(newDims))
            return false;

        try {
            values = new String[totalLength()];
        } catch (OutOfMemoryError error) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return false;
        }

        if (values == null) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return false;
        }

        return true;
    }

    /**
     * Returns a new array holding the same String references; changing the returned array does not
     * change this array's elements.
     */
    public String[] snapshotValues() {
        String[] copy;
        int i = 0;

        copy = new String[ values.length ];
        try {
            for (i = 0; i < values.length; i++)
                copy[i] = values[i];
        } catch (OutOfMemoryError error) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return null;
        }

        return (copy);

    }

    public StringArrayValue copy() {
        StringArrayValue copy;

        copy = new StringArrayValue(false, owned, getDims());
        // The constructor's allocate reports failure only through Run, so any pending error makes
        // copy return null.
        if (Run.hasError())
            return null;

        if (!copy.assign(this))
            return null;

        return copy;
    }

    public boolean appendAssign(StringArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        // getValue reads null as "", so every result here is a string: a null element with operand
        // "x" becomes "x".
        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = getValue(i) + value.getValue(0);
        } else {
            if (!sameShape(value)) {
                Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
                return false;
            }
            // A null element takes the operand's element as it is, and a null operand element
            // leaves the element unchanged, so two nulls stay null.
            for (i = 0, len = totalLength(); i < len; i++) {
                if (values[i] == null) {
                    values[i] = value.values[i];
                } else if (value.values[i] != null) {
                    values[i] = values[i] + value.values[i];
                }
            }
        }

        return true;
    }

    @Override
    public void accept(SaveBuffer buf) {
        int i, len;

        switch (buf.readInt()) {
        case 1005:
            int[] shape = buf.readIntArray();

            if (shape == null)
                return;

            // Only the shape is set here; the values array is built from the saved element count
            // rather than from the dimensions.
            setDims(shape);

            // Get array values.
            len = buf.readInt();
            // An emptied array loads back with no elements.
            String[] values = new String[0];
            if (len >= 1) {
                values = new String[len];
                for (i = 0; i < len && buf.position < buf.buffer.length(); i++) {
                    try {
                        values[i] = URLDecoder.decode(buf.readToken(), "UTF-8");
                    } catch (Exception e) {
                        // A decode failure sets the error and leaves the values field null.
                        Run.setError(ErrorCode.ERR_LOADCODEERROR_DIMSTR_DECODE, e.getMessage());
                        values = null;
                        break;
                    }
                }
            }
            this.values = values;
            break;

        default:
            Run.setError(ErrorCode.ERR_LOADCODEERROR_DIMSTR, null);
            return;
        }
    }

    public boolean assign(StringArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++) {
                try {
                    if (value.values[0] == null) {
                        values[i] = null;
                    } else {
                        // Each element gets its own String object, both when broadcasting an owned
                        // operand and when copying element by element.
                        values[i] = new String(value.values[0]);
                    }
                } catch (OutOfMemoryError error) {
                    Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                    return false;
                }
            }
        } else {
            // allocate runs only when the shapes differ and reports its own error, so a false
            // return here adds no further error.
            if (!sameShape(value) && !allocate(value.getDims()))
                return false;
            for (i = 0, len = totalLength(); i < len; i++) {
                try {
                    if (value.values[i] == null) {
                        values[i] = null;
                    } else {
                        values[i] = new String(value.values[i]);
                    }
                } catch (OutOfMemoryError error) {
                    Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                    return false;
                }
            }
        }

        return true;
    }

    public StringArrayValue(boolean lite, boolean owned) {
        super(1005, lite, owned);
        allocate(new int[]{1});
    }

    public StringArrayValue(boolean lite, boolean owned, int[] dim) {
        super(1005, lite, owned);
        allocate(dim);
    }

    public void setValue(int index, StringBuilder value) {
        // The builder's current text is stored, so later changes to the builder do not reach the
        // array.
        values[index] = value.toString();
    }

    public String getValue(int index) {
        if (values[index] == null) {
            return "";
        }
        return values[index];
    }

    @Override
    public void reset() {
        // Leaves a single dimension of size zero and no elements, since new int[1] is {0}.
        allocate(new int[1]);
        super.reset();
    }

    public void clearValue(int index) {
        values[index] = null;
    }

    public String[] getValues() {
        // Returns the live array, not a copy; snapshotValues gives a copy.
        return values;
    }
}
