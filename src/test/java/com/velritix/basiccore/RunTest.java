package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import app.basic.runtime.DoubleArrayValue;
import app.basic.runtime.ReturnTask;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
	/**
	 * Kind markers that start declaration lines: string, number, number array, string array and
	 * sub.
	 */
	static final String STR = "\u03ea", NUM = "\u03eb", NARR = "\u03ec", SARR = "\u03ed", SUB = "\u03f0";

	/** The slot char of variable n (slot 1000 + n). */
	static String v(int n) {
		// v(0) is char 1000 and v(5) char 1005; Run.variables.resolve((char) 1001) therefore reads
		// what the program calls v(1).
		return String.valueOf((char) (1000 + n));
	}

	static String line(String... parts) {
		return String.join("\t", parts);
	}

	/**
	 * Static so that start can leave the last controller for tests that change the configuration.
	 */
	static ActivityController<Run> controller;

	/** Starts Run on icode as AutoRun does; the sprite tests start their programs here too. */
	public static Run start(boolean confirmExit, String... icode) {
		// The bundle has the keys AutoRun passes plus icode and the two flags; confirm_exit
		// decides what back does on the input dialog.
		Bundle b = new Bundle();
		b.putStringArray("icode", icode);
		b.putString("base_dir_name", "PatinhoAcessivel");
		b.putBoolean("confirm_exit", confirmExit);
		b.putBoolean("use_internal_storage", true);
		Run.prepareLaunch();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Run.class).putExtra("com.velritix.basic.EXECUTABLE", b);
		controller = Robolectric.buildActivity(Run.class, i);
		Run r = controller.setup().get();
		// After this, the program has either ended or stopped at its first wait, so the test can
		// check it at once.
		idle();
		return r;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String console(Run r) {
		return ((TextView) r.console).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void pick(int row) {
		// Position and id are both the row, which picks that entry of the list dialog.
		dialog().getListView().performItemClick(null, row, row);
		idle();
	}

	static void key(Object target, int code) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		// A shown dialog has the keys, so those aimed at it go to the dialog rather than to Run.
		if (target instanceof Dialog) ((Dialog) target).dispatchKeyEvent(down);
		else ((Run) target).dispatchKeyEvent(down);
		idle();
	}

	static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	@Test
	public void printWritesDeclaredValuesToTheConsole() {
		// The Java "\\t" reaches icode as backslash-t and prints as a tab. PRINT joins values with
		// no separator and adds one newline, and the constant 42 prints with no decimal point.
		Run r = start(false, STR + v(0) + "1Hello\\tWorld", NUM + v(1) + "142", line("PRINT", v(0), v(1)), "END");
		assertEquals("Hello\tWorld42\n", console(r));
		assertFalse(Run.programRunning);
	}

	@Test
	public void inputDialogStoresTextAndNumber() {
		Run r = start(false, STR + v(0) + "0", NUM + v(1) + "0", STR + v(2) + "1Name?",
				line("INPUT", v(0), v(2)), line("INPUT", v(1), v(2)), line("PRINT", v(0), v(1)));
		// The string in v(2) becomes the dialog's message.
		assertEquals("Name?", message(dialog()));
		Run.inputField.setText("Ann");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// turning the screen keeps the program where it is
		Configuration turned = new Configuration(r.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		idle();
		// Spaces around the number are accepted, giving 7.5.
		Run.inputField.setText(" 7.5 ");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann7.5\n", console(r));
	}

	@Test
	public void listDialogStoresIndexAndText() {
		// SELECT lists the string array; storing into a number gives the picked row, and into a
		// string gives its text.
		Run r = start(false, SARR + v(0) + "0", STR + v(1) + "1red", STR + v(2) + "1blue", NUM + v(3) + "0", STR + v(4) + "0",
				line("DIM", v(0), "2"), line("LET", v(0), v(1), "0"), line("LET", v(0), v(2), "1"),
				line("SELECT", v(3), v(0)), line("SELECT", v(4), v(0)), line("PRINT", v(3), v(4)));
		// DIM 2 gives two rows, red and blue.
		assertEquals(2, dialog().getListView().getAdapter().getCount());
		AlertDialog first = dialog();
		pick(1);
		// Picking closes the first dialog before the second SELECT opens its own.
		assertFalse(first.isShowing());
		pick(1);
		// Row 1 twice: the number gets 1 and the string gets "blue", printed together as "1blue".
		assertEquals("1blue\n", console(r));
	}

	@Test
	public void menuRunsAgainRestartsAndExits() {
		String[] icode = { SARR + v(0) + "0", STR + v(1) + "1hi", NUM + v(2) + "0", line("DIM", v(0), "1"),
				line("LET", v(0), v(1), "0"), line("PRINT", v(1)), line("SELECT", v(2), v(0)) };
		Run r = start(false, icode);
		AlertDialog list = dialog();
		// The menu key opens Run's menu over the waiting list dialog; row 1 closes the list and
		// leaves the program running with one "hi" on the console.
		key(r, KeyEvent.KEYCODE_MENU);
		pick(1);
		assertFalse(list.isShowing());
		assertEquals("hi\n", console(r));
		assertTrue(Run.programRunning);
		// Set on the running bundle to show that a restart drops data_zip_name, so the data is not
		// unpacked again.
		r.executable.putString("data_zip_name", "data.zip");
		key(r, KeyEvent.KEYCODE_MENU);
		// Row 0 starts a new Run on the same icode and finishes this one; row 2 below only
		// finishes.
		pick(0);
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(Run.class.getName(), next.getComponent().getClassName());
		assertEquals(icode.length, next.getBundleExtra("com.velritix.basic.EXECUTABLE").getStringArray("icode").length);
		assertNull(next.getBundleExtra("com.velritix.basic.EXECUTABLE").getString("data_zip_name"));
		assertTrue(r.isFinishing());
		r = start(false, icode);
		key(r, KeyEvent.KEYCODE_MENU);
		pick(2);
		assertTrue(r.isFinishing());
	}

	/** A sub reference with no parameters, starting at line. */
	static String sub(int slot, int line) {
		// sub(0, 8) gives SUB, char 1000 and "18,", and nothing follows the comma because there
		// are no parameters.
		return SUB + v(slot) + "1" + line + ",";
	}

	@Test
	public void backAndMenuKeysCallTheProgramsHandlers() {
		// the back handler pauses at its INPUT: menu meanwhile is dropped, the answer carries the handler on
		Run r = start(false, sub(0, 8), sub(1, 12), STR + v(2) + "1back", STR + v(3) + "1menu", STR + v(4) + "0",
				line("ONBACK", v(0)), line("ONMENU", v(1)), "WAIT", line("PRINT", v(2)), line("INPUT", v(4)),
				line("PRINT", v(4)), "RETURN", line("PRINT", v(3)), "RETURN");
		key(r, KeyEvent.KEYCODE_BACK);
		key(r, KeyEvent.KEYCODE_MENU);
		assertEquals("back\n", console(r));
		Run.inputField.setText("Ann");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		key(r, KeyEvent.KEYCODE_MENU);
		assertEquals("back\nAnn\nmenu\n", console(r));
		assertTrue(Run.programRunning);
		assertFalse(r.isFinishing());
		// the graphics screen replaces the console: back still goes to the handler
		r = start(false, NUM + v(0) + "0", sub(1, 7), STR + v(2) + "1back", line("NEW", v(0), "app.sprite.GameEngine", "@"),
				line("INVOKE", "-", v(0), "setupViews"), line("ONBACK", v(1)), "WAIT", line("PRINT", v(2)), "RETURN");
		key(r, KeyEvent.KEYCODE_BACK);
		assertEquals("back\n", console(r));
		assertFalse(r.isFinishing());
	}

	@Test
	public void backOnTheInputDialogPromptsWithConfirmExitElseFinishes() {
		String[] icode = { STR + v(0) + "0", line("INPUT", v(0)) };
		// With confirm_exit set, back on the input dialog asks "Exit the program?" and Run stays
		// open.
		Run r = start(true, icode);
		key(dialog(), KeyEvent.KEYCODE_BACK);
		assertEquals("Exit the program?", message(ShadowDialog.getLatestDialog()));
		assertFalse(r.isFinishing());
		r = start(false, icode);
		// Without it, back on the input dialog finishes Run and stops the program.
		key(dialog(), KeyEvent.KEYCODE_BACK);
		assertTrue(r.isFinishing());
		assertFalse(Run.programRunning);
	}

	@Test
	public void backOnTheConsoleEndsTheProgramThenTheActivity() {
		Run r = start(false, "WAIT");
		// The first back ends the waiting program but keeps the activity; the second finishes it.
		key(r, KeyEvent.KEYCODE_BACK);
		assertFalse(Run.programRunning);
		assertFalse(r.isFinishing());
		key(r, KeyEvent.KEYCODE_BACK);
		assertTrue(r.isFinishing());
	}

	@Test
	public void runtimeErrorShowsItsTextAndLineAndFinishes() {
		// LET stores at index 5 of a two-element array; it fails at icode[2], so PRINT never runs
		// and the console stays empty.
		Run r = start(false, SARR + v(0) + "0", line("DIM", v(0), "2"), line("LET", v(0), "x", "5"), line("PRINT", v(0)));
		assertEquals("Array index out of range (line 2)", message(dialog()));
		assertEquals("", console(r));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(r.isFinishing());
		// an error from the input dialog's answer is at the line of its INPUT
		start(false, NUM + v(0) + "15", line("INPUT", v(0)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("A constant cannot be changed (line 1)", message(dialog()));
		// an error in the menu handler is at its line and stops the waiting program
		r = start(false, sub(0, 4), NUM + v(1) + "15", line("ONMENU", v(0)), "WAIT", line("LET", v(1), v(1)), "RETURN");
		key(r, KeyEvent.KEYCODE_MENU);
		assertEquals("A constant cannot be changed (line 4)", message(dialog()));
		assertFalse(Run.programRunning);
	}

	@Test
	public void callPassesParametersAndReturnGoesOn() {
		// sub at line 6 taking a number in slot 1005
		Run r = start(false, SUB + v(0) + "16," + NUM + v(5), NUM + v(1) + "13", STR + v(2) + "1done",
				line("CALL", v(0), v(1)), line("PRINT", v(2)), "END", line("PRINT", v(5)), "RETURN");
		assertEquals("3\ndone\n", console(r));
	}

	@Test
	public void eventTaskRunsItsHandlerWhileTheProgramWaits() {
		// the touch handler at line 6 takes x and y in slots 1005 and 1006
		Run r = start(false, SUB + v(0) + "16," + NUM + v(5) + NUM + v(6), STR + v(1) + "1end", line("ONTOUCH", v(0)),
				line("WAIT", "1000"), line("PRINT", v(1)), "END", line("PRINT", v(5), v(6)), "RETURN");
		// A ReturnTask posted with 3 and 4 runs the touch handler during WAIT 1000, which prints
		// "34"; after a second of looper time the main line goes on and prints "end".
		r.poster.post(new ReturnTask(r, 3, 4));
		idle();
		assertEquals("34\n", console(r));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("34\nend\n", console(r));
	}

	@Test
	public void programReachesRuntimeClassesAndAFailingCallSetsAnError() {
		// Printed in order: the cell's row 7, the 3 words in "a,b,c", pc read at icode[11] as 12
		// (the next line), then 0 for the null next, and finally 0 together with the empty string.
		Run r = start(false, NUM + v(0) + "0", NUM + v(1) + "0", STR + v(2) + "1a,b,c", STR + v(3) + "1,", STR + v(4) + "0",
				line("NEW", v(0), "app.basic.runtime.LinkedCell"), line("SET", v(0), "row", "7"), line("GET", v(1), v(0), "row"),
				line("PRINT", v(1)), line("INVOKE", v(1), "util.text.WordUtils", "countWords", v(2), v(3)), line("PRINT", v(1)),
				line("GET", v(1), "@", "pc"), line("PRINT", v(1)), line("GET", v(1), v(0), "next"), line("PRINT", v(1)),
				line("GET", v(4), v(0), "next"), line("INVOKE", v(1), "@", "parseNumber", v(4)), line("PRINT", v(1), v(4)),
				line("INVOKE", "-", v(0), "nosuch"));
		// a null result empties the variable in its own kind: 0 for a number, "" for a string
		assertEquals("7\n3\n12\n0\n0\n", console(r));
		// A method that does not exist gives a type mismatch naming INVOKE, the method and the
		// line, and stops the program.
		assertEquals("Type mismatch: INVOKE nosuch (line 18)", message(dialog()));
		assertFalse(Run.programRunning);
	}

	@Test
	public void bigNumbersKeepTheirDigitsFromCallToCall() {
		// parse "2" then sqrt to 20 digits prints all 20 fraction digits, so v(1) holds the big
		// value between calls rather than a double.
		Run r = start(false, STR + v(0) + "12", NUM + v(1) + "0", line("INVOKE", v(1), "app.basic.runtime.BigMath", "parse", v(0)),
				line("INVOKE", v(1), "app.basic.runtime.BigMath", "sqrt", v(1), "20"), line("PRINT", v(1)));
		assertEquals("1.41421356237309504880\n", console(r));
	}

	@Test
	public void aStringFitsAStringBuilderSoAnArraySavesAndLoadsBack() {
		// Fills number array v(0) with {0, 17} and writes it into string v(2) with appendTo, using
		// empty separator v(3). It wraps that text in a SaveBuffer and has array v(1) accept it,
		// loading the values back.
		start(false, NARR + v(0) + "0", NARR + v(1) + "0", STR + v(2) + "0", STR + v(3) + "1", NUM + v(4) + "0", NUM + v(5) + "117",
				line("DIM", v(0), "2"), line("LET", v(0), v(5), "1"), line("INVOKE", v(2), v(0), "appendTo", v(3)),
				line("NEW", v(4), "app.basic.runtime.SaveBuffer", v(2)), line("INVOKE", "-", v(1), "accept", v(4)));
		// Slot 1001 is v(1), the array that was loaded back.
		assertArrayEquals(new double[] { 0, 17 }, ((DoubleArrayValue) Run.variables.resolve((char) 1001)).values, 0);
	}

	@Test
	public void methodsOfAClassThatIsNotPublicAreCalledThroughAPublicType() {
		// keySet returns a class that is not public; size must still work through the public Set
		// type, giving 1 for the one key.
		Run r = start(false, NUM + v(0) + "0", line("NEW", v(0), "java.util.HashMap"), line("INVOKE", "-", v(0), "put", "k", "w"),
				line("INVOKE", v(0), v(0), "keySet"), line("INVOKE", v(0), v(0), "size"), line("PRINT", v(0)));
		assertEquals("1\n", console(r));
	}

	@Test
	public void aHandlerWaitingDuringInputFinishesThenTheProgramGoesOnAfterTheInput() {
		Run r = start(false, sub(0, 8), STR + v(1) + "0", STR + v(2) + "1h1", STR + v(3) + "1h2", line("ONBACK", v(0)),
				line("INPUT", v(1)), line("PRINT", v(1)), "END", line("PRINT", v(2)), line("WAIT", "2000"), line("PRINT", v(3)), "RETURN");
		key(dialog(), KeyEvent.KEYCODE_BACK);
		Run.inputField.setText("Ann");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The answer "Ann" is held while the handler waits, so only h1 shows.
		assertEquals("h1\n", console(r));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds the handler prints h2 and returns; only then does INPUT store Ann and
		// the program print it and end.
		assertEquals("h1\nh2\nAnn\n", console(r));
		assertFalse(Run.programRunning);
	}
}
