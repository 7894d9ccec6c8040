package app.basic.runtime;

import app.sprite.Sprite;

import com.velritix.basiccore.Run;

public class SingleAssignTask implements Runnable {

	public final Run runner;

	public final Sprite listener;

	public final ArrayRef pending;

	public SingleAssignTask(Run r, Sprite s, ArrayRef handler) {
		runner = r;
		listener = s;
		pending = handler;
	}

	@Override
	public void run() {
		CallFrame frame;
		LinkedCell param;

		// Does nothing if the runner is no longer active or events are disabled.
		if (!Run.isActive(runner)) return;
		if (listener == null || pending == null || Run.variables == null || !Run.programRunning) return;

		// Create a new CallFrame, ready for parameter assignment.
		try {
			frame = Run.variables.newFrame();
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
			return;
		}

		// Make sure the first parameter has the expected type.
		param = pending.params;
		if (param == null) return;
		// The first handler parameter must have type 1003 to take the object handle.
		if (param.row != 1003) return;

		// Assign the object handle to the parameter.
		frame.set(param.col, new TaggedValue(15, listener));

		// Is this an event handler that accepts only a single parameter?
		param = param.next;
		// Handlers declaring more than one parameter are not called from here.
		if (param != null) return;

		// Yes, invoke the event handler.
		runner.callSub(frame, pending.line, 1003);
		// The current event is cleared before checking for an error, so a halt or a resume both
		// see it unset.
		Run.pendingEvent = null;

		if (Run.hasError()) {
			// Yes, an error occurred.
			runner.showError(Run.lastError, Run.lastErrorMessage, Run.lastErrorLine);
			runner.stopProgram();
		} else
			runner.continueExecution();
	}
}
