package com.velritix.basiccore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.basic.runtime.ArrayRef;
import app.basic.runtime.ArrayVariable;
import app.basic.runtime.CallFrame;
import app.basic.runtime.GraphicsView;
import app.basic.runtime.VariableStore;
import app.basic.runtime.ActivityIds;
import app.basic.runtime.BackKeyListener;
import app.basic.runtime.ConsoleKeyListener;
import app.basic.runtime.InputDialogKeyListener;
import app.basic.runtime.BasicAssignTask;
import app.basic.runtime.BatteryReceiver;
import app.basic.runtime.DialogItemClickListener;
import app.basic.runtime.DoubleArrayValue;
import app.basic.runtime.DoubleValue;
import app.basic.runtime.DualAssignTask;
import app.basic.runtime.ErrorCode;
import app.basic.runtime.FilePaths;
import app.basic.runtime.FinishClickListener;
import app.basic.runtime.IndexedAssignTask;
import app.basic.runtime.InputDialogListener;
import app.basic.runtime.ItemClickListener;
import app.basic.runtime.LinkedCell;
import app.basic.runtime.ListAppendTask;
import app.basic.runtime.ListAssignTask;
import app.basic.runtime.ObjectArrayValue;
import app.basic.runtime.PrimaryLoader;
import app.basic.runtime.ReturnCheckTask;
import app.basic.runtime.SecondaryLoader;
import app.basic.runtime.ShowAltTask;
import app.basic.runtime.ShowTask;
import app.basic.runtime.SingleAssignTask;
import app.basic.runtime.StringArrayValue;
import app.basic.runtime.StringValue;
import app.basic.runtime.TaggedValue;
import app.basic.runtime.Value;
import app.basic.runtime.ViewIds;
import app.basic.runtime.ZipUtils;
import app.basic.runtime.sprite.body.BodyListener;
import app.sprite.Sprite;
import app.sprite.TextLabel;
import app.sprite.Tileset;
import app.sprite.BitmapFont;

import com.evtetra.patinhoacessivel.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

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
	/** While an event handler runs or is paused in it: the line it interrupted (-1: none) and the WAIT context saved then. */
	static int handlerBack = -1;
	static CallFrame handlerWait;
	/** The INPUT or SELECT that a handler interrupted was answered while the handler waited. */
	static boolean handlerAnswered;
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
		// Only the first error since launch is kept; later ones are dropped until prepareLaunch
		// resets lastError.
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
		// Without a live activity the id is shown in hex instead of its text.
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
			// Any other escaped char stands for itself: "\q" gives "q". A lone trailing backslash
			// is kept.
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
		// This state is static and outlives the activity, so each launch clears it.
		variables = null;
		programRunning = false;
		program = null;
		pendingEvent = null;
		lastError = 0;
		lastErrorMessage = null;
		lastErrorLine = 0;
		savedFrame = null;
		handlerBack = -1;
		handlerAnswered = false;
		primaryHandler = secondaryHandler = currentHandler = null;
		stopRequested = false;
	}

	/** The program's own back handling: with an ONBACK handler the key posts PrimaryLoader. */
	public static boolean handleBackKey(Run r) {
		// Only while the program runs. Otherwise the key listeners stop it or close the activity
		// themselves.
		if (!programRunning || primaryHandler == null) return false;
		r.poster.post(new PrimaryLoader(r));
		return true;
	}

	/** The bundle AutoRun hands over (com.velritix.basic.EXECUTABLE). */
	public Bundle executable;
	/** The console: PRINT appends here. */
	public TextView console;
	/** The drawing overlay of the graphics screen. */
	public GraphicsView graphicsView;
	/** The next line to run. */
	public int pc;
	/** Posts the event tasks and timers; everything runs on the main thread. */
	public final Handler poster = new Handler(Looper.getMainLooper());
	BatteryReceiver battery;
	/** The list dialog (id 3) last created; restartProgram closes it (Robolectric's removeDialog only forgets it). */
	Dialog listDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		executable = getIntent().getBundleExtra("com.velritix.basic.EXECUTABLE");
		// Started without the bundle, there is nothing to run.
		if (executable == null) {
			finish();
			return;
		}
		// Set first, so tasks posted from here on pass isActive for this instance.
		activity = this;
		// Internal storage unless use_internal_storage is false; then the app's external files
		// folder.
		File dir = executable.getBoolean("use_internal_storage", true) ? getFilesDir() : getExternalFilesDir(null);
		dir = new File(dir, executable.getString("base_dir_name", ""));
		if (executable.getString("data_dir_name") != null) dir = new File(dir, executable.getString("data_dir_name"));
		dir.mkdirs();
		FilePaths.fileDir = dir.getAbsolutePath();
		if (executable.getString("data_zip_name") != null) {
			try {
				// A failed unzip is only logged; the program still starts.
				ZipUtils.unzip(executable.getString("data_zip_name"), FilePaths.fileDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		promptOnExit = executable.getBoolean("confirm_exit", false);
		battery = new BatteryReceiver(this);
		registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		setContentView(ActivityIds.run);
		console = (TextView) findViewById(ViewIds.tvScreenWrap);
		View screen = findViewById(ViewIds.svScreenWrap);
		screen.setFocusable(true);
		screen.setFocusableInTouchMode(true);
		screen.setOnKeyListener(new ConsoleKeyListener(this));
		// Focus lets the console view receive keys for ConsoleKeyListener.
		screen.requestFocus();
		program = executable.getStringArray("icode");
		startProgram();
	}

	@Override
	protected void onDestroy() {
		if (battery != null) unregisterReceiver(battery);
		// Drops pending tasks and timers so none runs against this destroyed activity.
		poster.removeCallbacksAndMessages(null);
		// Only the live instance stops the program. An older Run destroyed after runProgram
		// started a new one leaves it running.
		if (activity == this) {
			interruptProgram();
			activity = null;
		}
		super.onDestroy();
	}

	/** Menu while a program runs: its ONMENU handler, else the menu dialog; back as on the console (the graphics screen replaces it). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back takes the console's path, so the console and the graphics screen handle it alike.
		if (keyCode == KeyEvent.KEYCODE_BACK) return new ConsoleKeyListener(this).onKey(null, keyCode, event);
		if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event);
		if (programRunning && secondaryHandler != null) poster.post(new SecondaryLoader(this));
		else showDialog(4);
		return true;
	}

	/** Loads the declarations of program and runs it from its first line. */
	void startProgram() {
		// prepareLaunch clears program, so it is kept here and put back after.
		String[] icode = program;
		prepareLaunch();
		program = icode;
		console.setText("");
		variables = new VariableStore();
		// Every declaration loads before any line runs. The first failure stops the loop and is
		// reported at its index.
		for (int i = 0; i < program.length && !hasError(); i++) {
			if (isDeclaration(program[i]) && !variables.parseValue(program[i], false)) {
				setError(ErrorCode.ERR_CREATEVARIABLE, null);
				lastErrorLine = i;
			}
		}
		programRunning = true;
		pc = 0;
		// After a declaration error execute runs no line, and proceed shows the error.
		proceed();
	}

	static boolean isDeclaration(String line) {
		return line.length() > 0 && line.charAt(0) >= '\u03ea' && line.charAt(0) <= '\u03f0';
	}

	static boolean isSlot(String operand) {
		// A variable operand is one char of code 1000 or more, the slot VariableStore resolves.
		return operand.length() == 1 && operand.charAt(0) >= 1000;
	}

	/** Runs the program from pc; an error stops it and is shown. */
	void proceed() {
		// an error set by a dialog callback is at the line of its INPUT or SELECT (startProgram comes with pc 0)
		if (hasError() && pc > 0) lastErrorLine = pc - 1;
		execute();
		if (hasError()) {
			showError(lastError, lastErrorMessage, lastErrorLine);
			stopProgram();
		}
	}

	/** Runs lines from pc until one pauses (INPUT, SELECT, WAIT, END, a handler's RETURN) or sets an error. */
	void execute() {
		while (programRunning && !hasError()) {
			// Running off either end ends the program without an error.
			if (pc < 0 || pc >= program.length) {
				programRunning = false;
				break;
			}
			// pc already points past this line while it runs, so GOTO, IF and CALL can overwrite
			// it.
			int line = pc++;
			boolean goOn;
			try {
				goOn = step(program[line]);
			} catch (RuntimeException e) {
				// a line the statement cannot read (missing operand, wrong kind of variable)
				setError(ErrorCode.ERR_TYPEMISMATCH, e.toString());
				goOn = false;
			}
			// An error is reported at the line that set it.
			if (hasError()) lastErrorLine = line;
			if (!goOn) break;
		}
		// the drawing overlay keeps no view of its own to redraw: what the lines drew shows now
		if (graphicsView != null) graphicsView.invalidate();
	}

	/** Runs one line; false when the program pauses there. */
	boolean step(String text) {
		if (text.length() == 0 || isDeclaration(text)) return true;
		// -1 keeps trailing empty fields, so an empty last operand still counts.
		String[] op = text.split("\t", -1);
		switch (op[0]) {
		case "PRINT":
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < op.length; i++) sb.append(text(arg(op[i])));
			console.append(sb.append('\n'));
			return true;
		case "LET":
			let(op);
			return true;
		case "DIM":
			// op[1] is the array and the sizes follow: "DIM a 3 4" gives dims {3, 4}. Fractional
			// sizes are truncated.
			int[] dims = new int[op.length - 2];
			for (int i = 0; i < dims.length; i++) dims[i] = (int) number(arg(op[i + 2]));
			Value array = value(op[1]);
			if (array instanceof DoubleArrayValue) ((DoubleArrayValue) array).allocate(dims);
			else if (array instanceof StringArrayValue) ((StringArrayValue) array).allocate(dims);
			else if (array instanceof ObjectArrayValue) ((ObjectArrayValue) array).allocate(dims);
			else setError(ErrorCode.ERR_TYPEMISMATCH, op[0]);
			return true;
		case "INPUT":
			inputTarget = new ArrayVariable(value(op[1]));
			inputPrompt = op.length > 2 ? text(arg(op[2])) : "";
			inputPending = true;
			showDialog(1);
			// false pauses execute; the dialog's answer goes on through goOnAfterDialog.
			return false;
		case "SELECT":
			listTarget = new ArrayVariable(value(op[1]));
			listItems = new ArrayVariable(value(op[2]));
			showDialog(3);
			return false;
		case "GOTO":
			// Jump targets are indices into program.
			pc = Integer.parseInt(op[1]);
			return true;
		case "IF":
			if (truth(arg(op[1]))) pc = Integer.parseInt(op[2]);
			return true;
		case "CALL":
			ArrayRef sub = (ArrayRef) value(op[1]);
			CallFrame frame = variables.newFrame();
			int i = 2;
			// Arguments bind in the order of the sub's parameters, each into the slot in its col.
			// With too few operands the line throws, and execute reports a type mismatch.
			for (LinkedCell p = sub.params; p != null; p = p.next, i++) frame.set(p.col, toValue(arg(op[i])));
			// pc, already past the CALL, is the line RETURN goes back to.
			variables.enterSub(frame, pc, 0);
			pc = sub.line;
			return true;
		case "RETURN":
			// -3 ends a handler that callSub runs: back to the context it interrupted; -4 (no call) ends the program
			pc = variables.popCall();
			if (pc == -4) programRunning = false;
			// A normal return goes on after the call; any other negative pc pauses.
			if (pc != -3) return pc >= 0;
			// savedPosition as well, so a WAIT the handler interrupted resumes at that line.
			pc = savedPosition = handlerBack;
			savedFrame = handlerWait;
			handlerBack = -1;
			// the context it interrupted goes on when its INPUT or SELECT was answered meanwhile
			boolean answered = handlerAnswered;
			handlerAnswered = false;
			return answered;
		case "WAIT":
			savedFrame = variables.currentFrame;
			savedPosition = pc;
			savedKind = 0;
			if (op.length > 1) {
				// The timer keeps its own frame; endWait does nothing once savedFrame no longer
				// holds it.
				final CallFrame waiting = savedFrame;
				// Milliseconds, truncated: WAIT 1.5 waits 1 ms.
				poster.postDelayed(() -> endWait(waiting), (long) number(arg(op[1])));
			}
			return false;
		case "END":
			programRunning = false;
			return false;
		case "ONBACK":
			primaryHandler = (ArrayRef) value(op[1]);
			return true;
		case "ONMENU":
			secondaryHandler = (ArrayRef) value(op[1]);
			return true;
		case "ONTOUCH":
			currentHandler = (ArrayRef) value(op[1]);
			return true;
		case "NEW":
		case "INVOKE":
		case "GET":
		case "SET":
			reach(op);
			return true;
		default:
			setError(ErrorCode.ERR_TYPEMISMATCH, op[0]);
			return false;
		}
	}

	/** A timed WAIT is over: its context goes on, once a handler that interrupted it has returned. */
	void endWait(CallFrame waiting) {
		if (!programRunning) return;
		// While a handler that interrupted this wait still runs, the check repeats every 10 ms.
		if (handlerBack >= 0 && waiting == handlerWait) {
			poster.postDelayed(() -> endWait(waiting), 10);
		} else if (savedFrame == waiting) {
			savedFrame = null;
			variables.currentFrame = waiting;
			pc = savedPosition;
			proceed();
		}
	}

	/** LET v a [i...]: v, or its element at the indices, gets a. */
	void let(String[] op) {
		ArrayVariable target = new ArrayVariable(value(op[1]));
		// A variable operand is taken as its Value, arrays included. A literal becomes a new
		// value.
		Value source = isSlot(op[2]) ? value(op[2]) : toValue(arg(op[2]));
		if (op.length == 3) {
			target.assign(new ArrayVariable(source));
			return;
		}
		for (int i = 3; i < op.length; i++) {
			// A false from setIndex ends the LET with nothing stored.
			if (!target.setIndex(i - 3, (int) number(arg(op[i])))) return;
		}
		ArrayVariable from = new ArrayVariable(source);
		// Type 1004 takes a number and 1005 a text; any other type takes the object.
		if (target.type == 1004) target.setDouble(from.getDouble());
		else if (target.type == 1005) target.setString(from.getStringValue());
		else target.setObject(from.getObject());
	}

	/** NEW v class a..., INVOKE r v method a..., GET r v field, SET v field a, by reflection. */
	void reach(String[] op) {
		String word = op[0];
		try {
			if (word.equals("NEW")) {
				Object[] args = args(op, 3);
				// The first public constructor whose parameters fit wins; getConstructors returns
				// them in no fixed order.
				for (Constructor<?> c : Class.forName(op[2]).getConstructors()) {
					Object[] p = fit(c.getParameterTypes(), args);
					if (p != null) {
						store(op[1], c.newInstance(p));
						return;
					}
				}
				setError(ErrorCode.ERR_TYPEMISMATCH, word + " " + op[2]);
				return;
			}
			// the object, or a class name for a static member
			int at = word.equals("SET") ? 1 : 2;
			// A literal operand is a class name with a null target: "INVOKE r java.lang.Math abs
			// x" calls a static method.
			Object target = isSlot(op[at]) || op[at].equals("@") ? arg(op[at]) : null;
			Class<?> type = target != null ? target.getClass() : Class.forName(op[at]);
			String name = op[at + 1];
			if (word.equals("INVOKE")) {
				Object[] args = args(op, 4);
				for (Method m : type.getMethods()) {
					Object[] p = m.getName().equals(name) ? fit(m.getParameterTypes(), args) : null;
					// a method of a class that is not public is called as a public supertype declares it
					Method call = p == null || Modifier.isPublic(m.getDeclaringClass().getModifiers()) ? m : reachable(type, m);
					if (p != null && call != null) {
						Object result = call.invoke(target, p);
						// An r of "-" drops the result.
						if (!op[1].equals("-")) store(op[1], result);
						return;
					}
				}
			} else if (word.equals("GET")) {
				// Public fields only, inherited ones included.
				store(op[1], type.getField(name).get(target));
				return;
			} else {
				Field f = type.getField(name);
				Object[] p = fit(new Class<?>[] { f.getType() }, args(op, 3));
				if (p != null) {
					f.set(target, p[0]);
					return;
				}
			}
			// No method of that name fit the arguments, or none was reachable.
			setError(ErrorCode.ERR_TYPEMISMATCH, word + " " + name);
		} catch (InvocationTargetException e) {
			// The error thrown inside the call is reported, not the reflection wrapper around it.
			setError(ErrorCode.ERR_TYPEMISMATCH, String.valueOf(e.getCause()));
		} catch (Exception | LinkageError e) {
			// LinkageError too: a class that fails to load or link becomes an error of the line.
			setError(ErrorCode.ERR_TYPEMISMATCH, e.toString());
		}
	}

	/** The method as type declares it when type is public, else as its nearest public supertypes do; null when none does. */
	static Method reachable(Class<?> type, Method m) {
		try {
			// A public type without the method ends the search along this branch.
			if (Modifier.isPublic(type.getModifiers())) return type.getMethod(m.getName(), m.getParameterTypes());
		} catch (NoSuchMethodException e) {
			return null;
		}
		// The superclass is tried first, then the interfaces in declared order; the first hit
		// wins.
		Method found = type.getSuperclass() != null ? reachable(type.getSuperclass(), m) : null;
		for (Class<?> i : type.getInterfaces()) if (found == null) found = reachable(i, m);
		return found;
	}

	Object[] args(String[] op, int from) {
		// max gives no arguments when the line has fewer operands than from.
		Object[] a = new Object[Math.max(0, op.length - from)];
		for (int i = 0; i < a.length; i++) a[i] = arg(op[from + i]);
		return a;
	}

	/** The arguments converted to the parameter types, or null when they don't fit. */
	static Object[] fit(Class<?>[] types, Object[] args) {
		// Only an exact count fits; there are no varargs.
		if (types.length != args.length) return null;
		Object[] p = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> c = boxed(types[i]);
			Object a = args[i];
			// Program numbers are doubles; casts narrow them to the parameter type. 3.7 gives int
			// 3, and any nonzero value gives true.
			if (a instanceof Double) {
				double d = (Double) a;
				if (c == Integer.class) a = (int) d;
				else if (c == Long.class) a = (long) d;
				else if (c == Float.class) a = (float) d;
				else if (c == Short.class) a = (short) d;
				else if (c == Byte.class) a = (byte) d;
				else if (c == Boolean.class) a = d != 0;
			}
			// A one-char text fits a char parameter.
			if (c == Character.class && a instanceof String && ((String) a).length() == 1) a = ((String) a).charAt(0);
			if (c == StringBuilder.class && a instanceof String) a = new StringBuilder((String) a);
			// null fits any reference type but no primitive.
			if (a == null ? types[i].isPrimitive() : !c.isInstance(a)) return null;
			p[i] = a;
		}
		return p;
	}

	static Class<?> boxed(Class<?> c) {
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == float.class ? Float.class
				: c == double.class ? Double.class : c == short.class ? Short.class : c == byte.class ? Byte.class
				: c == boolean.class ? Boolean.class : c == char.class ? Character.class : c;
	}

	/** Stores a Java value into a variable (r of INVOKE and GET, v of NEW); null empties it in its own kind, as a declared variable starts. */
	void store(String operand, Object o) {
		Value old = value(operand);
		// A constant refuses every store.
		if (new ArrayVariable(old).isConstant()) {
			setError(ErrorCode.ERR_CONSTANTVARIABLE, null);
			return;
		}
		// For text and number variables, null stores a fresh value of the same kind. Other kinds
		// get toValue(null), a TaggedValue of code 0.
		variables.assignVariable(operand.charAt(0),
				o == null && (old instanceof StringValue || old instanceof DoubleValue) ? Value.create(old.type) : toValue(o));
	}

	Value value(String operand) {
		return variables.resolve(operand.charAt(0));
	}

	/** An operand as a Java value: a variable's content, @ for this Run, a number, else the name itself. */
	Object arg(String operand) {
		if (isSlot(operand)) {
			Value v = value(operand);
			if (v instanceof DoubleValue) return ((DoubleValue) v).value;
			if (v instanceof StringValue) return ((StringValue) v).getValue();
			// A wrapped Java object comes out as the object itself, so reflection sees it
			// unwrapped.
			if (v instanceof TaggedValue) return ((TaggedValue) v).value;
			return v;
		}
		// @ stands for this Run, so a program can reach the activity.
		if (operand.equals("@")) return this;
		try {
			// Any text Double.valueOf parses is a number: "1e3" gives 1000.0.
			return Double.valueOf(operand);
		} catch (NumberFormatException e) {
			return operand;
		}
	}

	static Value toValue(Object o) {
		if (o instanceof Value) return (Value) o;
		// big numbers stay the objects they are, with all their digits
		if (o instanceof Number && !(o instanceof BigDecimal) && !(o instanceof BigInteger)) return new DoubleValue(false, ((Number) o).doubleValue());
		// true gives 1, false gives 0.
		if (o instanceof Boolean) return new DoubleValue(false, (Boolean) o ? 1 : 0);
		if (o instanceof CharSequence || o instanceof Character) return new StringValue(false, o.toString());
		return new TaggedValue(typeCode(o), o);
	}

	/** The type2 code that TaggedValue uses for an object (0: any other). */
	static int typeCode(Object o) {
		// 0 also when o is null.
		return o instanceof Bitmap ? 2 : o instanceof ArrayList ? 8 : o instanceof HashMap ? 9 : o instanceof LinkedList ? 10
				: o instanceof SparseArray ? 11 : o instanceof Stack ? 12 : o instanceof BitmapFont ? 16 : o instanceof Tileset ? 13
				: o instanceof Sprite ? 15 : o instanceof TextLabel ? 17 : o instanceof app.sprite2.Sprite ? 18 : 0;
	}

	static String text(Object o) {
		if (o instanceof Double) {
			double d = (Double) o;
			// Whole numbers under 1e15 print as integers: 2.0 prints "2", while 2.5 and 1.0E15
			// keep Double's form.
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		}
		return o == null ? "" : o.toString();
	}

	double number(Object o) {
		// Texts parse as parseNumber does, so a non-number gives 0; any other object, null
		// included, gives 0 too.
		return o instanceof Double ? (Double) o : o instanceof String ? parseNumber((String) o) : 0;
	}

	static boolean truth(Object o) {
		// 0, the empty text and null are false; any other object is true.
		return o instanceof Double ? (Double) o != 0 : o instanceof String ? ((String) o).length() > 0 : o != null;
	}

	/**
	 * Runs the sub at line in frame until its RETURN (an event handler, kind 1003) or until it
	 * pauses (INPUT, SELECT, WAIT; it goes on from there, and its RETURN goes back to the context
	 * it interrupted); given the saved fields it re-enters the context that a WAIT left. While a
	 * handler is paused this does nothing: events cannot nest.
	 */
	public void callSub(CallFrame frame, int line, int kind) {
		// One handler at a time: while one runs or is paused, further events are dropped.
		if (handlerBack >= 0) return;
		// Re-entering the context a WAIT saved restores only currentFrame and pc; no line runs
		// here.
		if (frame != null && frame == savedFrame) {
			variables.currentFrame = frame;
			pc = line;
			return;
		}
		// The interrupted line and WAIT context are saved so the handler's RETURN can restore
		// them.
		handlerBack = pc;
		handlerWait = savedFrame;
		pendingEvent = frame;
		// A return line of -3 tells RETURN that this handler ends.
		variables.enterSub(frame, -3, kind);
		pc = line;
		execute();
	}

	/** Goes on after a handler: a waiting program is re-entered and keeps waiting. */
	public void continueExecution() {
		if (isSuspended()) callSub(savedFrame, savedPosition, savedKind);
		resumeExecution();
	}

	/** Goes on after the saved context was re-entered; an error from the handler is shown. */
	public void resumeExecution() {
		if (hasError()) {
			showError(lastError, lastErrorMessage, lastErrorLine);
			stopProgram();
		}
	}

	/** The error text with its detail and line, in a dialog whose button finishes. */
	public void showError(int code, String message, int line) {
		String text = getErrorText(code) + (message != null ? ": " + message : "") + " (" + getString(R.string.error_line) + " " + line + ")";
		new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(text).setCancelable(false)
				.setPositiveButton(R.string.ok, new FinishClickListener(this)).show();
	}

	public void stopProgram() {
		interruptProgram();
		// Unlike interruptProgram, also drops queued tasks and timers.
		poster.removeCallbacksAndMessages(null);
	}

	/** Stops the program; the activity and its console stay. */
	public void interruptProgram() {
		stopRequested = true;
		programRunning = false;
		// No saved WAIT context is left for a timer or handler to resume.
		savedFrame = null;
	}

	/** Back in main-form mode: the main form closes. */
	public void backFromMainForm() {
		mainform = null;
	}

	public void showExitPrompt() {
		new AlertDialog.Builder(this).setMessage(R.string.exit_prompt)
				.setPositiveButton(R.string.ok, (d, which) -> {
					stopProgram();
					finish();
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Starts a new Run on icode with this one's settings; start -1 runs it from its first line. */
	public void runProgram(String[] icode, int start) {
		// A copy, so this run's bundle stays as it was.
		Bundle b = new Bundle(executable);
		// data.zip was unzipped by this run: again it would overwrite the program's files
		b.remove("data_zip_name");
		b.putStringArray("icode", icode);
		// Shared state is cleared before the new activity starts; its onCreate makes the new
		// instance the live one.
		prepareLaunch();
		startActivity(new Intent(this, Run.class).putExtra("com.velritix.basic.EXECUTABLE", b));
	}

	/** Runs the program again in place, from a fresh console and fresh variables; the ending run's input and list dialogs close. */
	public void restartProgram() {
		if (inputDialog != null) inputDialog.dismiss();
		if (listDialog != null) listDialog.dismiss();
		// Forgetting the dialogs makes the next showDialog(1) or showDialog(3) build them anew,
		// with the new prompt or items.
		removeDialog(1);
		removeDialog(3);
		startProgram();
	}

	public void setSelectedIndex(double index) {
		listTarget.setDouble(index);
		// With main_form_precedence set, going on is left to afterListSelection.
		if (!main_form_precedence) goOnAfterDialog();
	}

	public void setSelectedItem(String item) {
		listTarget.setString(item);
		if (!main_form_precedence) goOnAfterDialog();
	}

	public void afterListSelection() {
		goOnAfterDialog();
	}

	/** The number typed into the input dialog; text that is no number gives 0. */
	public double parseNumber(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void resumeAfterInput() {
		goOnAfterDialog();
	}

	/** After an answered INPUT or SELECT: on at once, or, while a handler waits, after the handler's RETURN. */
	void goOnAfterDialog() {
		// Deferred only while a handler is active and savedFrame no longer holds the context saved
		// when it began, as after the handler's own WAIT. Otherwise the program goes on at once.
		if (handlerBack >= 0 && savedFrame != handlerWait) handlerAnswered = true;
		else proceed();
	}

	public void setGraphicsView(GraphicsView view) {
		graphicsView = view;
	}

	/** Dialogs 1 (input), 3 (list of the SELECT items) and 4 (run again, restart, exit). */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Not cancelable: input and list need an answer. Only dialog 4 may be cancelled.
		AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false);
		if (id == 1) {
			inputField = new EditText(this);
			inputField.setSingleLine(true);
			b.setMessage(inputPrompt).setView(inputField).setPositiveButton(R.string.ok, new InputDialogListener(this));
			inputDialog = b.setOnKeyListener(new InputDialogKeyListener(this)).create();
			return inputDialog;
		}
		String[] items;
		if (id == 3) {
			// The items are the root entries of the SELECT array, read as text.
			items = new String[listItems.getRootCount()];
			for (int i = 0; i < items.length; i++) items[i] = listItems.getString(i);
			b.setOnKeyListener(new BackKeyListener(this));
		} else {
			items = new String[] { getString(R.string.run_again), getString(R.string.restart), getString(R.string.exit) };
			b.setCancelable(true);
		}
		AlertDialog d = b.setAdapter(new ArrayAdapter<String>(this, ActivityIds.listrow, ViewIds.tvListText, items), null).create();
		if (id == 3) listDialog = d;
		AdapterView.OnItemClickListener choice = id == 3 ? new ItemClickListener(this) : new DialogItemClickListener(this);
		// a choice closes the dialog itself too: Robolectric's removeDialog only forgets it
		d.getListView().setOnItemClickListener((parent, view, position, row) -> {
			d.dismiss();
			choice.onItemClick(parent, view, position, row);
		});
		return d;
	}

	@Override public void update() {
		// The engine reports running out of memory this way. The error is shown on the main
		// thread, and the program stops.
		setError(ErrorCode.ERR_OUTOFMEMORY, null);
		poster.post(this::resumeExecution);
	}
	/**
	 * Each event is posted, so its handler runs on the main thread after the current work there
	 * ends, not inside the engine's call.
	 */
	@Override public void notifyEvent(Sprite sprite, ArrayRef handler, int code) { poster.post(new IndexedAssignTask(this, sprite, handler, code)); }
	@Override public void notifyEdge(Sprite sprite, ArrayRef handler, int code) { poster.post(new ShowTask(this, sprite, handler, code)); }
	@Override public void notifyLoop(Sprite sprite, ArrayRef handler, int code) { poster.post(new ShowAltTask(this, sprite, handler, code)); }
	@Override public void notifyAnimationEnd(Sprite sprite, ArrayRef handler) { poster.post(new SingleAssignTask(this, sprite, handler)); }
	@Override public void fireDepleted(Sprite sprite, ArrayRef handler, int code) { poster.post(new ReturnCheckTask(this, sprite, handler, code)); }
	@Override public void fireDestroy(Sprite sprite, ArrayRef handler) { poster.post(new BasicAssignTask(this, sprite, handler)); }
	@Override public void fireCollision(Sprite sprite, Sprite other, ArrayRef handler) { poster.post(new DualAssignTask(this, sprite, other, handler)); }
	@Override public void onEvent(TextLabel label, ArrayRef handler, int code) { poster.post(new ListAssignTask(this, label, handler, code)); }
	@Override public void onSpriteEvent(app.sprite2.Sprite sprite, ArrayRef handler, int code) { poster.post(new ListAppendTask(this, sprite, handler, code)); }
}
