/*
 * Runnable that calls the primary event handler subroutine on a fresh call frame while a program
 * is running and that handler is not already active. After the call it clears the pending event,
 * then either re-enters the saved frame and resumes a suspended program or lets execution
 * continue.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class PrimaryLoader  implements Runnable {
	public final Run runtime;
	 public PrimaryLoader(final Run runtime) {
		 super();

		 this.runtime = runtime;

	 }
              @Override
              public void run() {
            // Returns silently when there are no variables, no handler or no running program.
            if (Run.variables == null || Run.primaryHandler == null || !Run.programRunning)
                   return;
            // A non-null current means the handler is already running, so it is not entered a
            // second time.
            if (Run.primaryHandler.current != null)
                   return;
           CallFrame frame;
              try {
                   frame = Run.variables.newFrame();
              }
              catch (final OutOfMemoryError m) {
                     Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                     return;
              }
             this.runtime.callSub(frame, Run.primaryHandler.line, 1003);
           Run.pendingEvent = null;
              if (Run.isSuspended() == true) {
                   this.runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
                   this.runtime.resumeExecution();
              }
              else {
                   this.runtime.continueExecution();
              }
       }
}
