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
            // Same guard as the primary loader: no re-entry while this handler is active.
            if (Run.callStack == null || Run.secondaryHandler == null || !Run.isRunning)
                   return;
            if (Run.secondaryHandler.current != null)
                   return;
           
              CallFrame frame;
              try {
                   frame = Run.callStack.newFrame();
              }
              catch (final OutOfMemoryError m) {
                     Run.reportError(ErrorCode.ERR_OUTOFMEMORY, (String)null);
                     return;
              }

              this.runtime.callHandler(frame, Run.secondaryHandler.address, 1003);

              
              // Clears the pending event, then either restores the saved state of a suspended run
              // or continues execution.
              Run.pendingEvent = null;
              if (Run.isSuspended() == true) {
                   this.runtime.restore(Run.savedState, Run.savedPosition, Run.savedMode);
                   this.runtime.resumeExecution();
              }
              
              else {
                   this.runtime.continueExecution();
              }
       }
}
