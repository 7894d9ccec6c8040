/*
 * Wraps a runtime Value so interpreter code can read and write it through one cursor, whether it
 * holds a scalar or a multi-dimensional array. After attach, setIndex fills the per-dimension
 * cursor in indices, and the typed getters and setters then work on the element at getFlatIndex().
 * A slice view reuses the same backing array: sliceMap sends each visible dimension to a backing
 * dimension, baseOffsets shifts its index and sliceSizes gives its extent. copyFrom, assign and
 * the read fillers walk dimensions recursively and move the cursor as they go, so afterwards it
 * rests on the last element visited.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

import java.util.ArrayList;

public class ArrayVariable {
	/**
	 * The attached value; attach copies its type field into type, and the array type codes require
	 * it to be an ArrayValue subclass.
	 */
	public Value variable;
	/**
	 * Current subscript for each backing dimension, sized by attach to the dimension count; for
	 * slices it holds the absolute backing index, not the slice-relative one.
	 */
	public int[] indices;
	public int type;
	/**
	 * Set by attach only for the three array type codes it checks; when false, most accessors
	 * return 0 or null.
	 */
	public boolean dimensioned;
	public boolean pending;
	public boolean sliced;
	/**
	 * For slices, the fixed start in each backing dimension that setIndex adds to a slice-relative
	 * index.
	 */
	public int[] baseOffsets;
	public int[] spare;
	/**
	 * Number of dimensions visible through the slice; zero with sliced set marks a root slice,
	 * which getLength reports as one dimension.
	 */
	public int sliceCount;
	public int[] sliceMap;
	public int[] sliceSizes;

	/**
	 * Returns a dimension's extent from sliceSizes for slices and from the backing dims otherwise;
	 * an out-of-range dimension records ERR_ILLEGALARRAYINDEX and yields 0.
	 */
	public int getElement(int dimension) {
		if (!dimensioned)
			return 0;
		if (dimension >= 0 && dimension < getLength())
			return (sliced ? sliceSizes[dimension] : ((ArrayValue) variable).dims[dimension]);
		Run.setError(ErrorCode.ERR_ILLEGALARRAYINDEX, null);
		return 0;
	}

	/**
	 * Reads a string array slot by raw flat index, bypassing the cursor; other types and null
	 * slots give the empty string.
	 */
	public String getString(int index) {
		String string = "";
		if (type == 1005) {
			if (((StringArrayValue) variable).values[index] != null)
				string = ((StringArrayValue) variable).values[index];
		}
		return string;
	}

	/**
	 * The value counts as constant when its enabled flag is set; each setter checks this first and
	 * records ERR_CONSTANTVARIABLE instead of writing.
	 */
	public boolean isConstant() {
		if (variable == null)
			return false;
		return (variable.enabled);
	}

	/**
	 * Only an unsliced array whose backing ArrayValue is owned counts as resizable; copyFrom and
	 * assign use this to decide whose extents govern a copy.
	 */
	public boolean isResizable() {
		if (variable == null)
			return false;
		if (!dimensioned)
			return false;
		if (sliced)
			return false;
		return ((ArrayValue) variable).owned;
	}

	public boolean isNumeric() {
		if (variable == null)
			return false;
		return (variable.type == 1003 || variable.type == 1004);
	}

	public boolean isString() {
		if (variable == null)
			return false;
		return (variable.type == 1002 || variable.type == 1005);
	}

	public boolean isObject() {
		if (variable == null)
			return false;
		return (variable.type == 1009 || variable.type == 1010);
	}

	public boolean isSpecialType() {
		if (variable == null)
			return false;
		return (variable.type == 1008);
	}

	public int getLength() {
		if (!dimensioned)
			return 0;
		if (isRootSlice())
			return 1;
		return (sliced ? sliceCount : ((ArrayValue) variable).dimCount);
	}

	// Flat offset into the element array; the first dimension varies fastest
	public int getFlatIndex() {
		if (!dimensioned)
			return 0;
		ArrayValue array = (ArrayValue) variable;
		int dimension = 0;
		int offset = 0;
		// Stride is the product of the extents of earlier dimensions: with dims {3,4} and indices
		// {2,1}, offset = 2*1 + 1*3 = 5. The update runs after dimension++, so dims[dimension - 1]
		// is the extent just passed.
		for (int stride = 1; dimension < array.dimCount; stride *= array.dims[dimension - 1]) {
			offset += indices[dimension] * stride;
			dimension++;
		}
		return offset;
	}

	/**
	 * Reads the scalar directly, or the array element under the current cursor; other types give
	 * 0.0.
	 */
	public double getDouble() {
		switch (type) {
		case 1003:
			return ((DoubleValue) variable).value;
		case 1004:
			return ((DoubleArrayValue) variable).values[getFlatIndex()];
		default:
			return 0.0d;
		}
	}

	public String getStringValue() {
		switch (type) {
		case 1002:
			return ((StringValue) variable).getValue();
		case 1005:
			return ((StringArrayValue) variable).getValue(getFlatIndex());
		default:
			return null;
		}
	}

	public Object getObject() {
		switch (type) {
		case 1009:
			return ((TaggedValue) variable).value;
		case 1010:
			return ((ObjectArrayValue) variable).values[getFlatIndex()];
		default:
			return null;
		}
	}

	public int getTypeId() {
		switch (type) {
		case 1009:
			return ((TaggedValue) variable).type2;
		case 1010:
			return ((ObjectArrayValue) variable).elementType;
		default:
			return 0;
		}
	}

	/**
	 * Builds a detached duplicate: scalars are copied by value, while arrays get a new backing
	 * value with the same extents (slice extents when sliced) and are filled element by element
	 * through copyFrom. Returns null for other types or when the element copy fails.
	 */
	public Value copy() {
		Object newVariable;
		switch (type) {
		case 1002:
			newVariable = new StringValue(false, getStringValue());
			break;
		case 1003:
			newVariable = new DoubleValue(false, getDouble());
			break;
		case 1004:
			newVariable = new ArrayVariable(new DoubleArrayValue(false, isResizable(), getDimensions()));
			break;
		case 1005:
			newVariable = new ArrayVariable(new StringArrayValue(false, isResizable(), getDimensions()));
			break;
		case 1009:
			newVariable = new TaggedValue(getTypeId(), getObject());
			break;
		case 1010:
			ObjectArrayValue newObjectArray = new ObjectArrayValue(isResizable(),
					getTypeId(), getDimensions());
			newVariable = new ArrayVariable(newObjectArray);
			break;
		default:
			return null;
		}
		ArrayVariable array = null;
		if (newVariable instanceof ArrayVariable)
			array = (ArrayVariable) (newVariable);
		if (array != null) {
			// Starting at the highest dimension lets the recursion walk down to dimension 0, where
			// elements are transferred.
			if (array.copyFrom(getLength() - 1, this) == false)
				return null;
			return array.variable;
		}
		return (Value) (newVariable);
	}

	public void setDouble(double value) {
		if (isConstant()) {
			Run.setError(ErrorCode.ERR_CONSTANTVARIABLE, null);
			return;
		}
		switch (type) {
		case 1003:
			((DoubleValue) variable).value = value;
			break;
		case 1004:
			((DoubleArrayValue) variable).values[getFlatIndex()] = value;
			break;
		default:
			break;
		}
	}

	public void setStringAt(int index, String str) {
		if (isConstant()) {
			Run.setError(ErrorCode.ERR_CONSTANTVARIABLE, null);
			return;
		}
		if (type == 1005)
			((StringArrayValue) variable).values[index] = str;
	}

	public void setString(String str) {
		if (isConstant()) {
			Run.setError(ErrorCode.ERR_CONSTANTVARIABLE, null);
			return;
		}
		switch (type) {
		case 1002:
			((StringValue) variable).setValue(str);
			break;
		case 1005:
			((StringArrayValue) variable).values[getFlatIndex()] = str;
			break;
		}
	}

	public void setObject(Object object) {
		if (isConstant()) {
			Run.setError(ErrorCode.ERR_CONSTANTVARIABLE, null);
			return;
		}
		switch (type) {
		case 1009:
			((TaggedValue) variable).value = object;
			break;
		case 1010:
			((ObjectArrayValue) variable).values[getFlatIndex()] = object;
			break;
		}
	}

	/**
	 * Clears all cursor and slice state before binding, so an instance can be rebound; a null
	 * value leaves it empty with type 0.
	 */
	public void attach(Value variable) {
		reset();
		this.variable = variable;
		if (this.variable == null) {
			return;
		}
		this.type = this.variable.type;
		if (this.type == 1004 || this.type == 1005 || this.type == 1010) {
			this.dimensioned = true;
			// dimensioned must already be true here, otherwise getLength returns 0 and the index
			// array would be empty.
			this.indices = new int[getLength()];
		} else {
			this.dimensioned = false;
			this.indices = null;
		}
	}

	/**
	 * Copies source into this variable after checking the type codes, and the type id for object
	 * kinds. Scalars copy directly. When either side is a slice, the shapes must match exactly
	 * unless the source is resizable, and the elements then go through copyFrom. Otherwise the
	 * backing array values perform the copy themselves.
	 */
	public boolean assign(ArrayVariable source) {
		if (source == null) {
			Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
			return false;
		}
		// source.variable is dereferenced here, so source must be attached.
		if (type != source.variable.type) {
			Run.setError(dimensioned ? ErrorCode.ERR_TYPEMISMATCHARRAYTYPES : ErrorCode.ERR_TYPEMISMATCH, null);
			return false;
		}
		if (isObject() && getTypeId() != source.getTypeId()) {
			Run.setError(ErrorCode.ERR_TYPEMISMATCHOBJECTTYPES, null);
			return false;
		}
		if (!dimensioned) {
			switch (type) {
			case 1002:
				setString(source.getStringValue());
				return true;
			case 1003:
				setDouble(source.getDouble());
				return true;
			case 1009:
				setObject(source.getObject());
				return true;
			default:
				break;
			}
		}
		if (sliced || source.sliced) {
			if (!source.isResizable()) {
				// The dimension count and each extent must agree, so a 3x4 view cannot take a 4x3
				// source.
				boolean valid = (getLength() == source.getLength());
				for (int dimension = 0; valid && dimension < getLength(); dimension++) {
					if (getElement(dimension) == source.getElement(dimension))
						continue;
					valid = false;
					break;
				}
				if (!valid) {
					Run.setError(ErrorCode.ERR_ARRAYDIMENSIONS, null);
					return false;
				}
			}
			return copyFrom(getLength() - 1, source);
		}
		switch (type) {
		case 1002:
			break;
		case 1003:
			break;
		case 1004:
			return ((DoubleArrayValue) variable).assign((DoubleArrayValue) source.variable);
		case 1005:
			return ((StringArrayValue) variable).assign((StringArrayValue) source.variable);
		case 1009:
			break;
		case 1010:
			return ((ObjectArrayValue) variable).assign((ObjectArrayValue) source.variable);
		default:
			return false;
		}
		return false;
	}

	/**
	 * Checks index against the visible extent of dimension, then stores it. For a slice it writes
	 * the mapped backing dimension with the base offset added: sliceMap[0]=2, baseOffsets[2]=5 and
	 * index 3 set indices[2] to 8. A root slice accepts only index 0, and failures record
	 * ERR_ILLEGALARRAYINDEX.
	 */
	public boolean setIndex(int dimension, int index) {
		if (!dimensioned)
			return false;
		if (dimension >= 0 && dimension < getLength()) {
			int maximumIndex = getElement(dimension);
			if (index >= 0 && index < maximumIndex) {
				if (sliced) {
					if (isRootSlice()) {
						if (index > 0) {
							Run.setError(ErrorCode.ERR_ILLEGALARRAYINDEX, null);
							return false;
						}
					}
					indices[sliceMap[dimension]] = index + baseOffsets[sliceMap[dimension]];
					return true;
				}
				indices[dimension] = index;
				return true;
			}
			Run.setError(ErrorCode.ERR_ILLEGALARRAYINDEX, null);
			return false;
		}
		Run.setError(ErrorCode.ERR_ILLEGALARRAYINDEX, null);
		return false;
	}

	public ArrayVariable() {
		reset();
	}

	public ArrayVariable(Value value) {
		attach(value);
	}

	public void reset() {
		variable = null;
		indices = null;
		type = 0;
		dimensioned = false;
		pending = false;
		resetSlice();
	}

	public void resetSlice() {
		sliced = false;
		baseOffsets = null;
		spare = null;
		sliceCount = 0;
		sliceMap = null;
		sliceSizes = null;
	}

	public boolean isRootSlice() {
		return (sliced && sliceCount == 0);
	}

	/**
	 * Slice extents are returned for slices, so copy() allocates an array shaped like the view
	 * rather than the whole backing array.
	 */
	public int[] getDimensions() {
		if (!dimensioned)
			return null;
		if (sliced)
			return sliceSizes;
		return ((ArrayValue) variable).getDims();
	}

	/**
	 * Total element count of an unsliced array; 0 for scalars and slices.
	 */
	public int getRootCount() {
		if (!dimensioned)
			return 0;
		if (sliced)
			return 0;
		return ((ArrayValue) variable).totalLength();
	}

	/**
	 * Fills elements from the head of stringList, recursing from dimension toward the last one, so
	 * the last dimension changes fastest. Each value used is removed from the list, and filling
	 * stops early once the list is empty. Call with dimension 0 to fill the whole array.
	 */
	public final void readStrings(int dimension, ArrayList<String> stringList) {
		int lastDimension = getLength() - 1;
		for (int index = 0; index < getElement(dimension); index++) {
			if (stringList.size() < 1)
				break;
			setIndex(dimension, index);
			if (dimension < lastDimension)
				readStrings(dimension + 1, stringList);
			else {
				setString(stringList.get(0));
				stringList.remove(0);
			}
		}
	}

	/**
	 * Same traversal and consumption as readStrings, writing doubles.
	 */
	public final void readDoubles(int dimension, ArrayList<Double> doubleList) {
		int lastDimension = getLength() - 1;
		for (int index = 0; index < getElement(dimension); index++) {
			if (doubleList.size() < 1)
				break;
			setIndex(dimension, index);
			if (dimension < lastDimension)
				readDoubles(dimension + 1, doubleList);
			else {
				setDouble(doubleList.get(0));
				doubleList.remove(0);
			}
		}
	}

	/**
	 * Same traversal and consumption as readStrings, writing objects.
	 */
	public final void readObjects(int dimension, ArrayList<Object> objectList) {
		int lastDimension = getLength() - 1;
		for (int index = 0; index < getElement(dimension); index++) {
			if (objectList.size() < 1)
				break;
			setIndex(dimension, index);
			if (dimension < lastDimension)
				readObjects(dimension + 1, objectList);
			else {
				setObject(objectList.get(0));
				objectList.remove(0);
			}
		}
	}

	/**
	 * Walks from dimension down to 0, setting this cursor at each level and also the source cursor
	 * unless the source is resizable or a root slice; at level 0 it copies one element. With a
	 * resizable source only this variable's extents count. Otherwise each level runs to the
	 * smaller extent, so a 5-element source into a 3-element target copies 3. Dimensions out of
	 * range are skipped by stepping down, and false comes back only once that stepping passes
	 * below zero.
	 */
	public final boolean copyFrom(int dimension, ArrayVariable source) {
		if (dimension < 0)
			return false;
		int dimensionLength;
		if (source.isResizable()) {
			if (dimension > getLength() - 1)
				return copyFrom(dimension - 1, source);
			dimensionLength = getElement(dimension);
		} else {
			if (dimension > Math.min(getLength(), source.getLength()) - 1)
				return copyFrom(dimension - 1, source);
			dimensionLength = Math.min(getElement(dimension), source.getElement(dimension));
		}
		for (int index = 0; index < dimensionLength; index++) {
			setIndex(dimension, index);
			if (!(source.isResizable() || source.isRootSlice()))
				source.setIndex(dimension, index);
			if (dimension > 0) {
				if (copyFrom(dimension - 1, source) == false)
					return false;
				continue;
			}
			switch (type) {
			case 1002:
				break;
			case 1003:
				break;
			case 1004:
				setDouble(source.getDouble());
				break;
			case 1005:
				setString(source.getStringValue());
				break;
			case 1009:
				break;
			case 1010:
				setObject(source.getObject());
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Fills the "(*)" placeholder in the error text for code with the dimension number in
	 * parentheses.
	 */
	public final String buildErrorMessage(int dimension, int code) {
		return Run.getErrorText(code).replace("(*)", "(" + dimension + ")");
	}

	/**
	 * Same substitution, plus "(@)" replaced by the required dimension count.
	 */
	public final String buildSubarrayError(int dimension, int neededDimensions) {
		return Run.getErrorText(ErrorCode.ERR_SUBARRAY_HASNBRDIMS).replace("(*)", "(" + dimension + ")").replace("(@)",
				"(" + neededDimensions + ")");
	}
}
