package app.basic.runtime;

import app.sprite.Sprite;

import com.velritix.basiccore.Run;

public class IndexedAssignTask implements Runnable {

	public final Run runner;

	public final Sprite listener;

	public final EventHandler pending;

	public final int index;

	public IndexedAssignTask(Run r, Sprite sourceListener, EventHandler l, int valueIndex) {
		runner = r;
		listener = sourceListener;
		pending = l;
		index = valueIndex;
	}

	@Override
	public void run() {
		CallFrame frame;
		LinkedCell param;

		if (!Run.isActive(runner)) return;
		if (listener == null || pending == null || Run.callStack == null || !Run.eventsEnabled) return;

		try {
			frame = Run.callStack.newFrame();
		} catch (OutOfMemoryError e) {
			Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
			return;
		}

		param = pending.head;
		if (param == null) return;
		if (param.row != 1003) return;
		frame.setValue(param.col, new TaggedValue(15, listener));

		param = param.next;
		if (param == null) return;
		if (param.row != 1003) return;
		// The second parameter receives the index as a number.
		frame.setValue(param.col, new DoubleValue(false, index));

		param = param.next;
		// Runs only handlers with exactly two parameters.
		if (param != null) return;

		runner.callHandler(frame, pending.index, 1003);
		Run.currentEvent = null;

		if (Run.hasError()) {
			runner.reportError(Run.lastError, Run.lastErrorMessage, Run.lastErrorLine);
			runner.haltProgram();
		} else
			runner.resumeAfterEvent();
	}
}
