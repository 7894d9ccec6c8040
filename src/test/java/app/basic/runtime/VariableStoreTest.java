/*
 * Loads the DECLARATIONS lines into a new VariableStore before each test and checks scopes, sub
 * calls, saving and constants. Values passed to a sub live in a frame that popCall removes, while
 * globals written inside the sub keep their new value. saveVariables writes one CRLF-ended line
 * per declaration, and parseValue reads it back. A constant refuses writes and sets an error code.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velritix.basiccore.Run;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariableStoreTest {
	/** Declaration lines as the program holds them: a number constant in slot 1000, a number
	 * variable in 1001, a string constant in 1002, a number array in 1003 and a sub at line 7
	 * taking a number in slot 1005, held in slot 1004. */
	static final String[] DECLARATIONS = {
		"\u03eb\u03e8115", "\u03eb\u03e90", "\u03ea\u03ea1a\\tb\\\\", "\u03ec\u03eb0",
		"\u03f0\u03ec17,\u03eb\u03ed" };

	VariableStore store;

	@Before
	public void load() {
		Run.prepareLaunch();
		store = new VariableStore();
		// The second argument is false for program lines and true when reading a saved file; a
		// line that fails to parse fails the test and names the line.
		for (String line : DECLARATIONS) assertTrue(line, store.parseValue(line, false));
	}

	@Test
	public void scopesAndSubCalls() {
		assertEquals(15.0, ((DoubleValue) store.resolve(1000)).value, 0);
		store.assignVariable(1001, new DoubleValue(false, 2));
		assertEquals(2.0, ((DoubleValue) store.resolve(1001)).value, 0);

		// The sub resolves to an ArrayRef whose params give the parameter's column in the frame
		// and whose line is where the sub starts.
		ArrayRef sub = (ArrayRef) store.resolve(1004);
		CallFrame frame = store.newFrame();
		frame.set(sub.params.col, new DoubleValue(false, 9));
		// enterSub takes the filled frame, the return point 42 and the sub's line; popCall later
		// hands 42 back.
		store.enterSub(frame, 42, sub.line);
		assertEquals(9.0, ((DoubleValue) store.resolve(1005)).value, 0);
		// Globals stay visible inside the sub; only slot 1005 belongs to the frame.
		assertEquals(15.0, ((DoubleValue) store.resolve(1000)).value, 0);
		store.assignVariable(1001, new DoubleValue(false, 3));
		assertEquals(42, store.popCall());
		assertNull(store.resolve(1005));
		assertEquals(3.0, ((DoubleValue) store.resolve(1001)).value, 0);

		// A scope entered with no frame: slot 1005 assigned inside it is dropped again by popCall,
		// which returns the 11 given here.
		store.enterScope(11);
		store.assignVariable(1005, new DoubleValue(false, 4));
		assertEquals(4.0, ((DoubleValue) store.resolve(1005)).value, 0);
		assertEquals(11, store.popCall());
		assertNull(store.resolve(1005));
		// Popping with no call left returns -4 instead of throwing.
		assertEquals(-4, store.popCall());
	}

	@Test
	public void declarationsSavedAndParsedBack() throws Exception {
		// a NEW put an object into the number variable
		store.assignVariable(1001, new TaggedValue(9, new java.util.HashMap<String, Object>()));
		// The saved text is read back and split on CRLF, one line for each declaration.
		File file = File.createTempFile("vars", ".txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(store.saveVariables(out));
		}
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
		file.delete();
		assertEquals(DECLARATIONS.length, lines.length);
		VariableStore loaded = new VariableStore();
		for (String line : lines) assertTrue(line, loaded.parseValue(line, true));
		assertEquals(15.0, ((DoubleValue) loaded.resolve(1000)).value, 0);
		// The variable saved while it held an object loads back with type 1009, not as a number.
		assertEquals(1009, loaded.resolve(1001).type);
		assertEquals("a\tb\\", ((StringValue) loaded.resolve(1002)).getValue());
		assertEquals(1004, loaded.resolve(1003).type);
		assertEquals("7,\u03eb\u03ed", ((ArrayRef) loaded.resolve(1004)).encode());
		assertTrue(loaded.resolve(1000).enabled);
		// After loading, the constant in 1000 is enabled and the variable in 1001 is not.
		assertEquals(false, loaded.resolve(1001).enabled);
	}

	@Test
	public void constantCannotBeChanged() {
		ArrayVariable constant = new ArrayVariable(store.resolve(1000));
		// ArrayVariable also wraps single values; writing to a constant sets ERR_CONSTANTVARIABLE
		// and leaves the 15 in place.
		constant.setDouble(1);
		assertEquals(ErrorCode.ERR_CONSTANTVARIABLE, Run.lastError);
		assertEquals(15.0, constant.getDouble(), 0);
	}
}
