package app.basic.runtime;

import app.sprite.TextLabel;
import com.velritix.basiccore.Run;

public class ListAssignTask implements Runnable {
    public final Run runtime;
    public final TextLabel target;
    public final ArrayRef operand;
    public final int index;

    public ListAssignTask(Run r, TextLabel t, ArrayRef a, int idx) {
        runtime = r; target = t; operand = a; index = idx;
    }

    /**
     * Runs as a queued callback only while this runtime is active and executing; otherwise the
     * event is dropped.
     */
    @Override public void run() {
        if (!Run.isActive(runtime) || target == null || operand == null
                || Run.variables == null || !Run.programRunning) return;
        CallFrame old;
        try { old = Run.variables.newFrame(); } catch (OutOfMemoryError e) { Run.setError(ErrorCode.ERR_OUTOFMEMORY, null); return; }
        // the handler takes exactly two parameters: the object and the index
        LinkedCell tok1 = operand.params;
        // Type 1003 marks a numeric parameter; the handler must declare exactly two parameters,
        // the object (tagged 17) and the index, or no call is made.
        if (tok1 != null && tok1.row == 1003) {
            old.set(tok1.col, new TaggedValue(17, target));
            LinkedCell tok2 = tok1.next;
            if (tok2 != null && tok2.row == 1003) {
                old.set(tok2.col, new DoubleValue(false, index));
                // A third parameter aborts the call after the frame has been filled in.
                if (tok2.next != null) return;
                runtime.callSub(old, operand.line, 1003);
                Run.pendingEvent = null;
                // After the handler returns, an interrupted wait is resumed by calling back into
                // its saved frame; otherwise normal execution continues.
                if (Run.isSuspended()) {
                    runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
                    runtime.resumeExecution();
                } else runtime.continueExecution();
            }
        }
    }
}
