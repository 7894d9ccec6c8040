/*
 * Runnable that, while the runtime is active and a program is running, calls the sub stored in
 * stateHolder with the target sprite and slot as its two arguments, then lets the interpreter go
 * on from where it stood.
 */
package app.basic.runtime;

import app.sprite.Sprite;
import com.velritix.basiccore.Run;

public class ReturnCheckTask implements Runnable
{
   public final Run runtime;
   public final Sprite target;
   public final ArrayRef stateHolder;
   public final int slot;

   public void run()
   {
      if (!Run.isActive(this.runtime))
         return;

      if (this.target == null || this.stateHolder == null)
         return;

      if (Run.variables == null || !Run.programRunning)
         return;

      CallFrame frame;
      try
      {
         // If no frame can be allocated, the out-of-memory error is recorded and nothing is
         // called.
         frame = Run.variables.newFrame();
      }
      catch (OutOfMemoryError e)
      {
         Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
         return;
      }

      // The sub must take exactly two parameters, both cells with row 1003; any other shape
      // returns without calling it.
      LinkedCell p1 = this.stateHolder.params;
      if (p1 == null || p1.row != 1003)
         return;
      frame.set(p1.col, new TaggedValue(15, this.target));

      LinkedCell p2 = p1.next;
      if (p2 == null || p2.row != 1003)
         return;
      frame.set(p2.col, new DoubleValue(false, this.slot));

      if (p2.next != null)
         return;

      this.runtime.callSub(frame, this.stateHolder.line, 1003);
      Run.pendingEvent = null;

      // A suspended run first re-enters the saved frame, position and kind and then resumes;
      // otherwise execution simply continues.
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

   public ReturnCheckTask(Run runtime, Sprite target, ArrayRef stateHolder, int slot)
   {
      this.runtime = runtime;
      this.target = target;
      this.stateHolder = stateHolder;
      this.slot = slot;
   }
}
