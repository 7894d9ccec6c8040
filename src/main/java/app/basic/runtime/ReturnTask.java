/*
 * Runnable that calls Run.currentHandler with the numbers slot and slot2 as arguments, under the
 * same checks and resume steps as ReturnCheckTask.
 */
package app.basic.runtime;

import com.velritix.basiccore.Run;

public class ReturnTask implements Runnable
{
   public final Run runtime;
   public final int slot;
   public final int slot2;

   public void run()
   {
      if (!Run.isActive(this.runtime) || Run.currentHandler == null || Run.variables == null || !Run.programRunning)
         return;

      CallFrame frame;
      try
      {
         frame = Run.variables.newFrame();
      }
      catch (OutOfMemoryError e)
      {
         Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
         return;
      }

      // The handler must have exactly two parameters with row 1003; any other shape leaves it
      // uncalled.
      LinkedCell p1 = Run.currentHandler.params;
      if (p1 == null || p1.row != 1003)
         return;
      frame.set(p1.col, new DoubleValue(false, this.slot));

      LinkedCell p2 = p1.next;
      if (p2 == null || p2.row != 1003)
         return;
      frame.set(p2.col, new DoubleValue(false, this.slot2));

      if (p2.next != null)
         return;

      this.runtime.callSub(frame, Run.currentHandler.line, 1003);
      Run.pendingEvent = null;

      // A suspended run is resumed from its saved frame, position and kind; otherwise the
      // interpreter continues.
      if (Run.isSuspended())
      {
         this.runtime.callSub(Run.savedFrame, Run.savedPosition, Run.savedKind);
         this.runtime.resumeExecution();
      }
      else
      {
         this.runtime.continueExecution();
      }
   }

   public ReturnTask(Run runtime, int slot, int slot2)
   {
      this.runtime = runtime;
      this.slot = slot;
      this.slot2 = slot2;
   }
}
