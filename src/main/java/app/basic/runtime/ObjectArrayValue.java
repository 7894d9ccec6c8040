/*
 * Keeps a BASIC array of objects whose elements all share elementType, storing them as plain
 * Object references in a flat array. Saving, loading, resetting and resolving elements go through
 * a TaggedValue of that type. Assignment requires equal element types, and then either applies an
 * owned operand's first element to every element or copies element by element, reshaping the
 * target when needed.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class ObjectArrayValue extends ArrayValue {

    public Object[] values;

    public int elementType;

    @Override
    public StringBuilder appendTo(StringBuilder b) {
        // Saved form: the type code 1010, a 2, the element type, the dimension count and sizes,
        // then each element as TaggedValue writes it. No element count is stored, because accept
        // derives it from the dimensions.
        if (b.length() > 0) b.append('\t');

        SaveBuffer.appendInt(b, 1010);
        b.append('\t');
        SaveBuffer.appendInt(b, 2);
        b.append('\t');
        SaveBuffer.appendInt(b, elementType);
        b.append('\t');
        SaveBuffer.appendIntArray(b, getDims());

        // Each element is written through a TaggedValue of the element type.
        TaggedValue temp = new TaggedValue(elementType);
        int len = totalLength();
        for (int i = 0; i < len; i++) {
            temp.value = values[i];
            temp.appendTo(b);
        }
        return b;
    }

    public boolean allocate(int[] newDims) {
        if (!setDims(newDims)) return false;

        try {
            values = new Object[totalLength()];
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

    public ObjectArrayValue copy() {
        ObjectArrayValue copy;
        copy = new ObjectArrayValue(owned, elementType, getDims());
        if (!copy.assign(this)) return null;
        return copy;
    }

    @Override
    public void reset() {
        // Each non-null element is reset through TaggedValue before being dropped; afterwards the
        // shape is {0} and there are no elements.
        TaggedValue temp = new TaggedValue(elementType);
        int len = totalLength();
        for (int i = 0; i < len; i++) {
            if (values[i] != null) {
                temp.value = values[i];
                temp.reset();
                values[i] = null;
            }
        }
        allocate(new int[1]);
        super.reset();
    }

    @Override
    public void accept(SaveBuffer b) {
        if (b.readInt() != 1010) {
            Run.setError(ErrorCode.ERR_LOADCODEERROR_DIMOBJ, null);
            return;
        }
        b.readToken(); // Skip the token written after the type code.
        elementType = b.readInt();
        int[] shape = b.readIntArray();
        if (shape == null) return;
        // The number of elements read comes from totalLength of the loaded shape, so the shape
        // must be read before the elements.
        allocate(shape);
        TaggedValue temp = new TaggedValue(elementType);
        int len = totalLength();
        for (int i = 0; i < len; i++) {
            temp.accept(b);
            values[i] = temp.value;
        }
    }

    public boolean assign(ObjectArrayValue value) {
        int i, len;

        if (value == null) {
            Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
            return false;
        }

        if (elementType != value.elementType) {
            Run.setError(ErrorCode.ERR_TYPEMISMATCHOBJECTNOMATCH, null);
            return false;
        }

        if (value.owned) {
            // Apply the operand's first value to every element.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = value.values[0];
        } else {
            if (!sameShape(value) && !allocate(value.getDims())) {
                Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
                return false;
            }
            // Elements are copied as references, so afterwards both arrays point to the same
            // objects.
            for (i = 0, len = totalLength(); i < len; i++)
                values[i] = value.values[i];
        }

        return true;
    }

    @Override
    public Value resolve() {
        TaggedValue temp;
        ObjectArrayValue copy;
        int i, len;

        copy = new ObjectArrayValue(owned, elementType, getDims());
        for (i = 0, len = totalLength(); i < len; i++) {
            temp = new TaggedValue(elementType, values[i]);
            copy.values[i] = ((TaggedValue) temp.resolve()).value;
        }
        return copy;
    }

    public ObjectArrayValue(boolean owned, int elementType) {
        super(1010, false, owned);
        this.elementType = elementType;
        allocate(new int[]{1});
    }

    public ObjectArrayValue(boolean owned, int elementType, int[] dim) {
        super(1010, false, owned);
        this.elementType = elementType;
        allocate(dim);
    }

}
