package app.basic.runtime;

import app.sprite.Sprite;
import com.velritix.basiccore.Run;

public class ReturnCheckTask implements Runnable
{
   public final Run runtime;
   public final Sprite target;
   public final StateHolder stateHolder;
   public final int slot;

   /**
    * Like ReturnTask, but for the handler in stateHolder. The first argument is the target sprite
    * wrapped as TaggedValue(15, …), and the second is the slot number. The handler must take
    * exactly two parameters of kind 1003, or nothing is called.
    */
   public void run()
   {
      if (!Run.isActive(this.runtime))
         return;

      if (this.target == null || this.stateHolder == null)
         return;

      if (Run.frames == null || !Run.running)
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

      LinkedCell p1 = this.stateHolder.firstParam;
      if (p1 == null || p1.kind != 1003)
         return;
      frame.set(p1.slot, new TaggedValue(15, this.target));

      LinkedCell p2 = p1.next;
      if (p2 == null || p2.kind != 1003)
         return;
      frame.set(p2.slot, new DoubleValue(false, this.slot));

      if (p2.next != null)
         return;

      this.runtime.call(frame, this.stateHolder.target, 1003);
      // The handler's result is discarded before the saved call or the normal flow continues.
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

   public ReturnCheckTask(Run runtime, Sprite target, StateHolder stateHolder, int slot)
   {
      this.runtime = runtime;
      this.target = target;
      this.stateHolder = stateHolder;
      this.slot = slot;
   }
}
