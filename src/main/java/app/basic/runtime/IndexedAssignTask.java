/*
 * Calls a two-parameter BASIC event handler with the listener sprite and the stored index, then
 * shows any error and stops the program, or continues it. An inactive runner, a stopped program,
 * or a missing handler or sprite makes it return without calling anything.
 */
package app.basic.runtime;

import app.sprite.Sprite;

import com.velritix.basiccore.Run;

public class IndexedAssignTask implements Runnable {

	public final Run runner;

	public final Sprite listener;

	public final ArrayRef pending;

	public final int index;

	public IndexedAssignTask(Run r, Sprite sourceListener, ArrayRef handler, int valueIndex) {
		runner = r;
		listener = sourceListener;
		pending = handler;
		index = valueIndex;
	}

	@Override
	public void run() {
		CallFrame frame;
		LinkedCell param;

		if (!Run.isActive(runner)) return;
		if (listener == null || pending == null || Run.variables == null || !Run.programRunning) return;

		try {
			frame = Run.variables.newFrame();
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
			return;
		}

		param = pending.params;
		if (param == null) return;
		if (param.row != 1003) return;
		frame.set(param.col, new TaggedValue(15, listener));

		param = param.next;
		if (param == null) return;
		if (param.row != 1003) return;
		// The index reaches BASIC as a number, through a DoubleValue built from index.
		frame.set(param.col, new DoubleValue(false, index));

		param = param.next;
		if (param != null) return;

		runner.callSub(frame, pending.line, 1003);
		Run.pendingEvent = null;

		if (Run.hasError()) {
			runner.showError(Run.lastError, Run.lastErrorMessage, Run.lastErrorLine);
			runner.stopProgram();
		} else
			runner.continueExecution();
	}
}
