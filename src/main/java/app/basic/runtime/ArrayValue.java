/*
 * Holds the shape shared by the typed array values: dims lists the size of each dimension and
 * dimCount how many are in use. Subclasses size their element storage from totalLength once
 * setDims accepts a shape, and element-wise operations use sameShape to decide whether two arrays
 * line up.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class ArrayValue extends Value {

    public boolean owned;

    public int dimCount;

    public int[] dims;

    public int[] getDims() {
        int[] copy;

        copy = new int[dims.length];
        System.arraycopy(dims, 0, copy, 0, dims.length);

        return copy;
    }

    public int totalLength() {
        int i, len;

        for (i = 0, len = 1; i < dimCount; i++)
            len *= dims[i];

        return len;
    }

    /**
     * The running product is kept in a long and checked after each dimension, so a negative size
     * or a total past Integer.MAX_VALUE fails; {50000, 50000} gives 2,500,000,000 and sets
     * ERR_OUTOFMEMORY. On failure dims already has the new length, with entries after the failing
     * one left at zero.
     */
    public boolean setDims(int[] newDims) {
        long total = 1;

        dimCount = newDims.length;
        dims = new int[dimCount];
        for (int i = 0; i < dimCount; i++) {
            dims[i] = newDims[i];
            total *= newDims[i];
            if (total < 0 || total > 2147483647L) {
                Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                return false;
            }
        }

        return true;
    }

    public boolean sameShape(ArrayValue value) {
        if (dimCount != value.dimCount)
            return false;
        for (int i = 0; i < dimCount; i++) {
            if (dims[i] != value.dims[i])
                return false;
        }
        return true;
    }

    public ArrayValue(int type, boolean lite, boolean owned) {
        super(type, lite);
        this.owned = owned;
        dimCount = 1;
        try {
            dims = new int[dimCount];
        } catch (OutOfMemoryError error) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return;
        }
        dims[0] = 1;
    }

    @Override
    public void reset() {
        // new int[1] is {0}, so reset leaves one dimension of size zero and totalLength returns 0.
        setDims(new int[1]);
    }

}
