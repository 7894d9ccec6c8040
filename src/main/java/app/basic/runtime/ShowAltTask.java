/*
 * Calls a BASIC routine with two arguments, the sprite wrapped with tag 15 and the index as a
 * double. It binds them only when the routine declares exactly two parameters, each of type 1003.
 * It runs only while the host is active and a program is running. After the call it clears
 * Run.pendingEvent, then either shows the error and stops the program or continues execution.
 */
package app.basic.runtime;

import app.sprite.Sprite;
import com.velritix.basiccore.Run;

/**
 * Calls a handler routine with the sprite and an index as its two arguments.
 */
public class ShowAltTask implements Runnable {
    public final Run host;
    public final Sprite program;
    public final ArrayRef segment;
    public final int index;

    @Override
    public void run() {
        if (Run.isActive(this.host) && this.program != null && this.segment != null && Run.variables != null && Run.programRunning) {
            CallFrame frame;
            try {
                frame = Run.variables.newFrame();
            } catch (OutOfMemoryError e) {
                // Out of memory for the frame records the error and skips the call.
                Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                return;
            }
            // every parameter cell has to be of type 1003
            LinkedCell cell = this.segment.params;
            if (cell != null && cell.row == 1003) {
                frame.set(cell.col, new TaggedValue(15, this.program));
                LinkedCell next = cell.next;
                if (next != null && next.row == 1003) {
                    frame.set(next.col, new DoubleValue(false, this.index));
                    // A third parameter means the signature does not match, so the routine is not
                    // called.
                    if (next.next == null) {
                        this.host.callSub(frame, this.segment.line, 1003);
                        Run.pendingEvent = null;
                        if (Run.hasError()) {
                            this.host.showError(Run.lastError, Run.lastErrorMessage, Run.lastErrorLine);
                            this.host.stopProgram();
                        } else {
                            this.host.continueExecution();
                        }
                    }
                }
            }
        }
    }

    public ShowAltTask(Run run, Sprite sprite, ArrayRef routine, int index) {
        this.host = run;
        this.program = sprite;
        this.segment = routine;
        this.index = index;
    }
}
