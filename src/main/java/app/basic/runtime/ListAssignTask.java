/*
 * Calls a handler sub for a text label: a fresh frame gets the label, wrapped with tag 17, in the
 * first parameter's slot and the index as a number in the second; the sub at operand.line is
 * called, then execution resumes a suspended run or continues.
 */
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

    @Override public void run() {
        if (!Run.isActive(runtime) || target == null || operand == null
                || Run.variables == null || !Run.programRunning) return;
        CallFrame frame;
        try { frame = Run.variables.newFrame(); } catch (OutOfMemoryError e) { Run.setError(ErrorCode.ERR_OUTOFMEMORY, null); return; }
        // the handler takes exactly two parameters: the object and the index
        LinkedCell first = operand.params;
        // Each parameter cell's row holds its type code and col its variable slot; values are
        // bound only when both parameters have type 1003.
        if (first != null && first.row == 1003) {
            frame.set(first.col, new TaggedValue(17, target));
            LinkedCell second = first.next;
            if (second != null && second.row == 1003) {
                frame.set(second.col, new DoubleValue(false, index));
                if (second.next != null) return;
                runtime.callSub(frame, operand.line, 1003);
                Run.pendingEvent = null;
                // When the run is suspended, its saved frame, position and kind are called again
                // before resuming.
                if (Run.isSuspended()) {
                    runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
                    runtime.resumeExecution();
                } else runtime.continueExecution();
            }
        }
    }
}
