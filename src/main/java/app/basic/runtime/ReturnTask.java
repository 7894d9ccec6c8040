package app.basic.runtime;

import com.velritix.basiccore.Run;

public class ReturnTask implements Runnable
{
   public final Run runtime;
   public final int slot;
   public final int slot2;

   /**
    * Calls the current handler with the two slot numbers, but only when it takes exactly two
    * parameters of kind 1003; any other shape calls nothing. A saved call is resumed afterwards;
    * otherwise execution proceeds.
    */
   public void run()
   {
      if (Run.currentHandler == null || Run.frames == null || !Run.running)
         return;

      CallFrame frame;
      try
      {
         frame = Run.frames.newFrame();
      }
      catch (OutOfMemoryError e)
      {
         Run.reportError(ErrorCode.ERR_OUTOFMEMORY, (String) null);
         return;
      }

      LinkedCell p1 = Run.currentHandler.firstParam;
      if (p1 == null || p1.kind != 1003)
         return;
      frame.set(p1.slot, new DoubleValue(false, this.slot));

      LinkedCell p2 = p1.next;
      if (p2 == null || p2.kind != 1003)
         return;
      frame.set(p2.slot, new DoubleValue(false, this.slot2));

      if (p2.next != null)
         return;

      this.runtime.call(frame, Run.currentHandler.target, 1003);
      Run.pendingResult = null;

      if (Run.hasSavedCall())
      {
         this.runtime.call(Run.savedFrame, Run.savedTarget, Run.savedKind);
         this.runtime.resume();
      }
      else
      {
         this.runtime.proceed();
      }
   }

   public ReturnTask(Run runtime, int slot, int slot2)
   {
      this.runtime = runtime;
      this.slot = slot;
      this.slot2 = slot2;
   }
}
