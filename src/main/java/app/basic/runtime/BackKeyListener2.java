package app.basic.runtime;

import android.view.KeyEvent;
import android.view.View;

import com.velritix.basiccore.Run;

public class BackKeyListener2 implements View.OnKeyListener {

    public final Run activity;

    public BackKeyListener2(Run run) {
        this.activity = run;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // 4 is the back key, 82 the menu key
        if (keyCode == 4) {
            // Only key-down (action 0) is handled, while other actions of the back key are
            // consumed.
            if (keyEvent.getAction() != 0) {
                return true;
            }
            if (Run.handleBackKey(this.activity)) {
                return true;
            }
            // A running program gets interrupted; one that has stopped is closed together with the
            // activity.
            if (Run.program != null) {
                if (Run.programRunning) {
                    this.activity.interruptProgram();
                } else {
                    this.activity.stopProgram();
                    this.activity.finish();
                }
                return true;
            }
        } else if (keyCode != 82 || Run.program != null) {
            return false;
        }
        this.activity.showDialog(4);
        return true;
    }
}
