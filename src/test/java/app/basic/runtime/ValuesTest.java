/*
 * Tests the runtime's value types. A nested TaggedValue list is saved to text and loaded back.
 * Elements are reached and copied through ArrayVariable, number and string arrays are combined
 * element-wise, and each failing operation leaves an error code in Run.lastError.
 * Run.prepareLaunch clears the error state before each test, and errorOf clears it before each
 * case, so one error cannot hide another.
 */
package app.basic.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.SparseArray;

import com.velritix.basiccore.Run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
	@Before
	public void reset() {
		Run.prepareLaunch();
	}

	/**
	 * Builds a one-dimensional string array and sets values directly, so the array's length and
	 * its dimension match.
	 */
	static StringArrayValue strings(boolean owned, String... s) {
		StringArrayValue a = new StringArrayValue(false, owned, new int[] {s.length});
		a.values = s;
		return a;
	}

	static DoubleArrayValue numbers(boolean owned, int[] dims, double... d) {
		return new DoubleArrayValue(false, owned, dims, d);
	}

	@Test
	public void valuesAndContainersSavedAndLoadedBack() {
		DoubleArrayValue emptied = numbers(false, new int[] {2}, 1, 2);
		// reset empties the array, so the save must also carry arrays with no elements.
		emptied.reset();
		StringArrayValue emptiedStrings = strings(false, "a");
		emptiedStrings.reset();
		HashMap<String, Value> map = new HashMap<>();
		map.put("b key", new StringValue(false, "x"));
		// A key with a space and a null value must both survive the save and load.
		map.put("A", null);
		LinkedList<Value> queue = new LinkedList<>(Arrays.asList(new DoubleValue(false, 1), new DoubleValue(false, 2)));
		Stack<Value> stack = new Stack<>();
		stack.push(new StringValue(false, "bottom"));
		stack.push(new StringValue(false, "top"));
		SparseArray<Value> sparse = new SparseArray<>();
		sparse.put(5, new DoubleValue(false, -0.5));
		// Mixes a null element, a string with a tab, a string array holding a null, a 2x2 array
		// and containers under tags 9, 10, 12 and 11, all inside a list tagged 8.
		ArrayList<Value> list = new ArrayList<>(Arrays.asList(new DoubleValue(false, 1.5),
				new StringValue(false, "tab\there"), null, emptied, strings(false, "s", null),
				numbers(false, new int[] {2, 2}, 1, 2, 3, 4), new TaggedValue(9, map),
				new TaggedValue(10, queue), new TaggedValue(12, stack), new TaggedValue(11, sparse), emptiedStrings));
		// The round trip below saves the loaded value again and compares its text with this one,
		// so a field that is lost or altered shows up.
		String saved = new TaggedValue(8, list).appendTo(new StringBuilder()).toString();
		assertFalse(Run.hasError());

		// accept fills the blank TaggedValue from the buffer; afterwards its value is the loaded
		// ArrayList.
		TaggedValue loaded = new TaggedValue(0);
		loaded.accept(new SaveBuffer(new StringBuilder(saved)));
		assertFalse(Run.hasError());
		assertEquals(saved, loaded.appendTo(new StringBuilder()).toString());
		@SuppressWarnings("unchecked")
		ArrayList<Value> back = (ArrayList<Value>) loaded.value;
		assertEquals("tab\there", ((StringValue) back.get(1)).getValue());
		assertNull(back.get(2));
		// The emptied arrays come back with no elements rather than null.
		assertEquals(0, ((DoubleArrayValue) back.get(3)).totalLength());
		assertEquals(0, ((StringArrayValue) back.get(10)).values.length);
		assertEquals(4.0, ((DoubleArrayValue) back.get(5)).values[3], 0);
		assertEquals("top", ((StringValue) ((Stack<?>) ((TaggedValue) back.get(8)).value).peek()).getValue());
	}

	@Test
	public void elementAccessAssignmentAndCopies() {
		DoubleArrayValue grid = numbers(false, new int[] {3, 2}, new double[6]);
		ArrayVariable v = new ArrayVariable(grid);
		// With dims {3, 2}, index (2, 1) lands at 2*2+1 = 5, the last of the six slots, so the
		// last index varies fastest.
		v.setIndex(0, 2);
		v.setIndex(1, 1);
		v.setDouble(7);
		assertEquals(7.0, grid.values[5], 0);
		assertEquals(7.0, v.getDouble(), 0);

		// copy gives a separate values array with the same numbers, so a write to one does not
		// reach the other.
		DoubleArrayValue copy = (DoubleArrayValue) v.copy();
		assertNotSame(grid.values, copy.values);
		assertArrayEquals(grid.values, copy.values, 0);

		ArrayVariable target = new ArrayVariable(new DoubleArrayValue(false, false));
		// Assigning into an empty array variable takes on the source's shape; assign returns true
		// when it succeeds.
		assertEquals(true, target.assign(new ArrayVariable(grid)));
		assertArrayEquals(new int[] {3, 2}, ((ArrayValue) target.variable).getDims());

		ObjectArrayValue objects = new ObjectArrayValue(false, 8, new int[] {1});
		ArrayList<Value> inner = new ArrayList<>();
		inner.add(new DoubleValue(false, 1));
		objects.values[0] = inner;
		// resolve copies the nested list: the original still holds inner, while the result holds a
		// new list with the same single element.
		ObjectArrayValue resolved = (ObjectArrayValue) objects.resolve();
		assertSame(inner, objects.values[0]);
		assertNotSame(inner, resolved.values[0]);
		assertEquals(1, ((ArrayList<?>) resolved.values[0]).size());
	}

	@Test
	public void arithmeticOfNumberAndStringArrays() {
		DoubleArrayValue a = numbers(false, new int[] {3}, 1, 2, 3);
		// A one-element operand is applied to every element, 1, 2, 3 times 2.
		a.multiplyAssign(numbers(true, new int[] {1}, 2));
		assertArrayEquals(new double[] {2, 4, 6}, a.values, 0);
		// Element-wise powers 2^2, 4^1 and 6^0 give 4, 4 and 1.
		a.powerAssign(numbers(false, new int[] {3}, 2, 1, 0));
		assertArrayEquals(new double[] {4, 4, 1}, a.values, 0);
		// Each element becomes its bitwise NOT as an integer, -(x+1): ~4 = -5 and ~1 = -2.
		a.bitwiseNotAll();
		assertArrayEquals(new double[] {-5, -5, -2}, a.values, 0);

		StringArrayValue s = strings(false, null, "x");
		// The single right-hand element is appended to each element; a null element acts as empty,
		// so null + "z" is "z" and "x" + "z" is "xz".
		s.appendAssign(strings(true, "z"));
		assertArrayEquals(new String[] {"z", "xz"}, s.values);
		StringArrayValue t = strings(false, null, "a");
		// Appending null elements leaves a null element null and "a" unchanged.
		t.appendAssign(strings(false, null, null));
		assertArrayEquals(new String[] {null, "a"}, t.values);
		s.assign(t);
		assertArrayEquals(new String[] {null, "a"}, s.values);
		assertFalse(Run.hasError());
	}

	int errorOf(Runnable r) {
		// Clears the last error first, so the code returned comes only from r.
		Run.prepareLaunch();
		r.run();
		return Run.lastError;
	}

	@Test
	public void errorPathsSetTheirCode() {
		DoubleArrayValue a = numbers(false, new int[] {3}, 1, 2, 3);
		// A 3-element array times a 2-element one is a dimension error, unlike the one-element
		// operand above.
		assertEquals(ErrorCode.ERR_ARRAYDIMENSIONS,
				errorOf(() -> a.multiplyAssign(numbers(false, new int[] {2}, 1, 2))));
		// Index 3 is past the first dimension of 3, whose indices run 0 to 2.
		assertEquals(ErrorCode.ERR_ILLEGALARRAYINDEX, errorOf(() -> new ArrayVariable(a).setIndex(0, 3)));
		// A plain number value cannot take a string, a number array cannot take a string array,
		// and object arrays with tags 8 and 9 do not match.
		assertEquals(ErrorCode.ERR_TYPEMISMATCH, errorOf(() -> new ArrayVariable(new DoubleValue(false, 1))
				.assign(new ArrayVariable(new StringValue(false, "1")))));
		assertEquals(ErrorCode.ERR_TYPEMISMATCHARRAYTYPES,
				errorOf(() -> new ArrayVariable(a).assign(new ArrayVariable(strings(false, "1")))));
		assertEquals(ErrorCode.ERR_TYPEMISMATCHOBJECTNOMATCH,
				errorOf(() -> new ObjectArrayValue(false, 8).assign(new ObjectArrayValue(false, 9))));
		// The text x, where DoubleValue.accept expects a number, gives the float load error.
		assertEquals(ErrorCode.ERR_LOADCODEERROR_FLT,
				errorOf(() -> new DoubleValue(false, 0).accept(new SaveBuffer(new StringBuilder("1002\tx")))));
	}
}
