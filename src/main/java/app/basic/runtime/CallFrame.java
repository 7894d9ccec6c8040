package app.basic.runtime;

import java.util.Stack;

/**
 * The variable values of one scope (index = slot - 1000) and its stack of open entries.
 */
public class CallFrame {
	/** One open entry of a frame. */
	public static class Entry {
		public int code;
		public int arg;
	}

	public CallFrame parent;
	public Value[] values;
	public int size;
	public Stack<Entry> entries = new Stack<>();

	public CallFrame(CallFrame parent, int size) {
		this.parent = parent;
		this.size = size;
		this.values = new Value[size];
	}

	/** Stores v in slot; a slot past the frame's size grows the frame. */
	public void set(int slot, Value v) {
		// Slots count from 1000, so slot 1000 is index 0. A slot below 1000 is ignored.
		int index = slot - 1000;
		if (index < 0) return;
		if (index >= size) {
			// Slot 1004 in a frame of size 2 grows it to 5 values and keeps the first two.
			Value[] grown = new Value[index + 1];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
			size = index + 1;
		}
		values[index] = v;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public boolean canPop() {
		return entries.isEmpty();
	}

	public void release() {
		values = new Value[0];
		size = 0;
		entries.clear();
	}
}
