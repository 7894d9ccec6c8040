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
            // Does nothing when not running, or when the handler is already active, so events
            // cannot nest.
            if (Run.callStack == null || Run.primaryHandler == null || !Run.isRunning)
                   return;
            if (Run.primaryHandler.current != null)
                   return;
           CallFrame frame;
              try {
                   frame = Run.callStack.newFrame();
              }
              catch (final OutOfMemoryError m) {
                     Run.reportError(ErrorCode.ERR_OUTOFMEMORY, (String)null);
                     return;
              }
             this.runtime.callHandler(frame, Run.primaryHandler.address, 1003);
           // The event is cleared after the handler runs; a suspended program is restored and
           // resumed, otherwise execution simply continues.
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
