/*
 * Runs a BASIC event handler that takes exactly two parameters, passing it the two sprites in
 * order in a fresh call frame. Afterwards it shows any error and stops the program, or resumes
 * execution. It does nothing if the runner is inactive, the program has stopped, or either sprite
 * or the handler is missing.
 */
package app.basic.runtime;

import app.sprite.Sprite;

import com.velritix.basiccore.Run;

public class DualAssignTask implements Runnable {

	public final Run runner;

	public final Sprite listener;

	public final Sprite secondListener;

	public final ArrayRef pending;

	public DualAssignTask(Run r, Sprite sourceListener, Sprite secondSourceListener, ArrayRef handler) {
		runner = r;
		listener = sourceListener;
		secondListener = secondSourceListener;
		pending = handler;
	}

	@Override
	public void run() {
		CallFrame frame;
		LinkedCell param;

		if (!Run.isActive(runner)) return;
		if (listener == null || secondListener == null || pending == null || Run.variables == null || !Run.programRunning) return;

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
		frame.set(param.col, new TaggedValue(15, secondListener));

		param = param.next;
		// If the handler declares a third parameter, it does not match and is not called.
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
