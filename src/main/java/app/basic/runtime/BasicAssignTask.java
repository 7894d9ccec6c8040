/*
 * Runs a BASIC event handler that takes one parameter, passing it the listener sprite in a fresh
 * call frame. Afterwards it either shows the error and stops the program, or resumes execution.
 * Nothing happens if the runner is no longer active or the program has stopped.
 */
package app.basic.runtime;

import app.sprite.Sprite;

import com.velritix.basiccore.Run;

public class BasicAssignTask implements Runnable {

	public final Run runner;

	public final Sprite listener;

	public final ArrayRef pending;

	public BasicAssignTask(Run r, Sprite sourceListener, ArrayRef handler) {
		runner = r;
		listener = sourceListener;
		pending = handler;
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
		// A handler that declares more than one parameter is not called.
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
