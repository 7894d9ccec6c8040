/*
 * Runs a handler sub for a sprite. It binds the sprite and an index to the handler's two
 * parameters in a fresh call frame and calls the sub at operand.line. It then either re-enters a
 * suspended run at its saved frame and position, or continues execution.
 */
package app.basic.runtime;

import app.sprite2.Sprite;
import com.velritix.basiccore.Run;

public class ListAppendTask implements java.lang.Runnable {
    public final Run runtime;
    public final Sprite target;
    public final ArrayRef operand;
    public final int index;

    public ListAppendTask(Run r, Sprite t, ArrayRef a, int idx) {
        runtime = r; target = t; operand = a; index = idx;
    }

    @Override public void run() {
        // Nothing happens when the runtime is inactive, the program has stopped, or there is no
        // target, handler or variable store.
        if (!Run.isActive(runtime) || target == null || operand == null
                || Run.variables == null || !Run.programRunning) return;
        CallFrame frame;
        try {
            frame = Run.variables.newFrame();
        } catch (java.lang.OutOfMemoryError e) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return;
        }
        // the handler takes exactly two parameters: the object and the index
        LinkedCell first = operand.params;
        if (first != null && first.row == 1003) {
            frame.set(first.col, new TaggedValue(18, target));
            LinkedCell second = first.next;
            if (second != null && second.row == 1003) {
                frame.set(second.col, new DoubleValue(false, index));
                // A handler that declares a third parameter is not called.
                if (second.next != null) return;
                runtime.callSub(frame, operand.line, 1003);
                Run.pendingEvent = null;
                if (Run.isSuspended()) {
                    runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
                    runtime.resumeExecution();
                } else {
                    runtime.continueExecution();
                }
            }
        }
    }
}
