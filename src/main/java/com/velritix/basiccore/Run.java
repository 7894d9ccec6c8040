package com.velritix.basiccore;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import app.basic.runtime.ArrayRef;
import app.basic.runtime.ArrayVariable;
import app.basic.runtime.CallFrame;
import app.basic.runtime.GraphicsView;
import app.basic.runtime.VariableStore;
import app.basic.runtime.sprite.body.BodyListener;
import app.sprite.Sprite;
import app.sprite.TextLabel;

/**
 * The runtime activity: runs the program ("icode") that AutoRun hands over and shows its
 * console, dialogs and graphics.
 */
public class Run extends Activity implements BodyListener {
	/** The live instance; tasks queued by an older one are dropped. */
	public static Run activity;
	public static VariableStore variables;
	public static boolean programRunning;
	public static String[] program;
	public static Object pendingEvent;
	public static int lastError;
	public static String lastErrorMessage;
	public static int lastErrorLine;
	public static CallFrame savedFrame;
	public static int savedPosition;
	public static int savedKind;
	public static ArrayRef primaryHandler;
	public static ArrayRef secondaryHandler;
	public static ArrayRef currentHandler;
	public static int batteryStatus = -1, batteryLevel = -1, batteryScale = -1, batteryTemperature = -1, batteryVoltage = -1;
	public static EditText inputField;
	public static ArrayVariable inputTarget;
	public static String inputPrompt;
	public static boolean inputPending;
	public static Dialog inputDialog;
	public static ArrayVariable listTarget;
	public static ArrayVariable listItems;
	public static Object mainform;
	public static boolean main_form_precedence;
	public static boolean goback;
	public static boolean promptOnExit;
	public static boolean restartRequested;
	static boolean stopRequested;

	/** Records a pending error: code is an ErrorCode string id, detail an optional text. */
	public static void setError(int code, String detail) {
		if (lastError == 0) {
			lastError = code;
			lastErrorMessage = detail;
		}
	}

	public static boolean hasError() {
		return lastError != 0;
	}

	/** The text of an ErrorCode string. */
	public static String getErrorText(int code) {
		if (activity == null) return Integer.toHexString(code);
		return activity.getResources().getString(code);
	}

	public static boolean isSuspended() {
		return savedFrame != null;
	}

	public static boolean isActive(Run r) {
		return r != null && r == activity;
	}

	public static boolean isStopRequested() {
		return stopRequested;
	}

	/** An arithmetic result as the program sees it. */
	public static double normalize(double d) {
		return d;
	}

	/** Undoes the escapes of a program line: \n, \t and \\. */
	public static StringBuilder decodeChars(StringBuilder sb) {
		StringBuilder out = new StringBuilder(sb.length());
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c == '\\' && i + 1 < sb.length()) {
				char n = sb.charAt(++i);
				out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			} else {
				out.append(c);
			}
		}
		return out;
	}

	/** Resets the shared state before a fresh launch. */
	public static void prepareLaunch() {
		variables = null;
		programRunning = false;
		program = null;
		pendingEvent = null;
		lastError = 0;
		lastErrorMessage = null;
		lastErrorLine = 0;
		savedFrame = null;
		primaryHandler = secondaryHandler = currentHandler = null;
		stopRequested = false;
	}

	public static boolean handleBackKey(Run r) {
		return false;
	}

	public void callSub(CallFrame frame, int line, int kind) {
	}

	public void continueExecution() {
	}

	public void resumeExecution() {
	}

	public void showError(int code, String message, int line) {
	}

	public void stopProgram() {
	}

	public void interruptProgram() {
	}

	public void backFromMainForm() {
	}

	public void showExitPrompt() {
	}

	public void runProgram(String[] icode, int start) {
	}

	public void restartProgram() {
	}

	public void setSelectedIndex(double index) {
	}

	public void setSelectedItem(String item) {
	}

	public void afterListSelection() {
	}

	public double parseNumber(String text) {
		return Double.parseDouble(text.trim());
	}

	public void resumeAfterInput() {
	}

	public void setGraphicsView(GraphicsView view) {
	}

	@Override public void update() { }
	@Override public void notifyEvent(Sprite sprite, ArrayRef handler, int code) { }
	@Override public void notifyEdge(Sprite sprite, ArrayRef handler, int code) { }
	@Override public void notifyLoop(Sprite sprite, ArrayRef handler, int code) { }
	@Override public void notifyAnimationEnd(Sprite sprite, ArrayRef handler) { }
	@Override public void fireDepleted(Sprite sprite, ArrayRef handler, int code) { }
	@Override public void fireDestroy(Sprite sprite, ArrayRef handler) { }
	@Override public void fireCollision(Sprite sprite, Sprite other, ArrayRef handler) { }
	@Override public void onEvent(TextLabel label, ArrayRef handler, int code) { }
	@Override public void onSpriteEvent(app.sprite2.Sprite sprite, ArrayRef handler, int code) { }
}
