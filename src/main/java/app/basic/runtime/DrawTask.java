/*
 * Runs the sprite's onMoveListener routine in the BASIC program with five arguments: the sprite,
 * lineWidth, fontSize, angle and offset. The arguments are bound into a fresh call frame only when
 * the routine declares exactly five parameters, each of type 1003; otherwise nothing is called.
 * After the call it clears Run.pendingEvent, then either reports the error and stops the program
 * or resumes execution.
 */
package app.basic.runtime;

import app.sprite.Sprite;
import com.velritix.basiccore.Run;

/**
 * Calls the sprite's handler routine with the sprite, two int and two double arguments.
 */
public class DrawTask implements Runnable {
    public final Run host;
    public final Sprite program;
    public final int fontSize;
    public final int lineWidth;
    public final double angle;
    public final double offset;

    @Override
    public void run() {
        // If the task runs after the host went inactive, the program stopped or the variables were
        // dropped, it does nothing.
        if (!Run.isActive(this.host) || this.program == null || this.program.onMoveListener == null || Run.variables == null || !Run.programRunning) {
            return;
        }
        CallFrame frame;
        try {
            frame = Run.variables.newFrame();
        } catch (OutOfMemoryError e) {
            Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
            return;
        }
        // every parameter cell has to be of type 1003
        LinkedCell cell = this.program.onMoveListener.params;
        if (cell != null && cell.row == 1003) {
            // The first parameter receives the sprite itself, wrapped with tag 15 rather than as a
            // number.
            frame.set(cell.col, new TaggedValue(15, this.program));
            LinkedCell next = cell.next;
            if (next != null && next.row == 1003) {
                // lineWidth is passed before fontSize, although the fields are declared in the
                // opposite order.
                frame.set(next.col, new DoubleValue(false, this.lineWidth));
                next = next.next;
                if (next != null && next.row == 1003) {
                    frame.set(next.col, new DoubleValue(false, this.fontSize));
                    next = next.next;
                    if (next != null && next.row == 1003) {
                        frame.set(next.col, new DoubleValue(false, this.angle));
                        next = next.next;
                        if (next != null && next.row == 1003) {
                            frame.set(next.col, new DoubleValue(false, this.offset));
                            // A sixth parameter means the signature does not match, so the routine
                            // is not called at all.
                            if (next.next == null) {
                                this.host.callSub(frame, this.program.onMoveListener.line, 1003);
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
        }
    }

    /**
     * action becomes lineWidth and pointer becomes fontSize.
     */
    public DrawTask(Run run, Sprite sprite, int action, int pointer, double x, double y) {
        this.host = run;
        this.program = sprite;
        this.lineWidth = action;
        this.fontSize = pointer;
        this.angle = x;
        this.offset = y;
    }
}
