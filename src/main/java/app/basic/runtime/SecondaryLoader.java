/*
 * Runnable that calls the secondary event handler subroutine on a fresh call frame while a program
 * is running and that handler is not already active. After the call it clears the pending event,
 * then either re-enters the saved frame and resumes a suspended program or lets execution
 * continue.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class SecondaryLoader  implements Runnable {
	public final Run runtime;
	 public SecondaryLoader(final Run runtime) {
		 super();

		 this.runtime = runtime;

	 }

              @Override
              public void run() {
            if (Run.variables == null || Run.secondaryHandler == null || !Run.programRunning)
                   return;
            // A non-null current means this handler is already running, so it is not entered a
            // second time.
            if (Run.secondaryHandler.current != null)
                   return;
           
              CallFrame frame;
              try {
                   frame = Run.variables.newFrame();
              }
              catch (final OutOfMemoryError m) {
                     // A failed frame allocation becomes a runtime error rather than ending the
                     // thread.
                     Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
                     return;
              }

              this.runtime.callSub(frame, Run.secondaryHandler.line, 1003);

              
              Run.pendingEvent = null;
              // For a suspended program, the saved frame, position and kind are called again
              // before resuming, restoring the context the event interrupted.
              if (Run.isSuspended() == true) {
                   this.runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
                   this.runtime.resumeExecution();
              }
              
              else {
                   this.runtime.continueExecution();
              }
       }
}
