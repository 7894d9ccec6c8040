/*
 * Handles key presses on the console view. On back-key down it first asks Run.handleBackKey. If
 * that declines and a program is loaded, it interrupts the program while it runs, or else stops it
 * and finishes the activity. The menu key with no program loaded shows dialog 4.
 */
package app.basic.runtime;

import android.view.KeyEvent;
import android.view.View;

import com.velritix.basiccore.Run;

public class ConsoleKeyListener implements View.OnKeyListener {

    public final Run activity;

    public ConsoleKeyListener(Run run) {
        this.activity = run;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only key-down is handled, while other actions of the back key are
            // consumed.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (Run.handleBackKey(this.activity)) {
                return true;
            }
            if (Run.program != null) {
                if (Run.programRunning) {
                    this.activity.interruptProgram();
                } else {
                    this.activity.stopProgram();
                    this.activity.finish();
                }
                return true;
            }
        } else if (keyCode != KeyEvent.KEYCODE_MENU || Run.program != null) {
            return false;
        }
        this.activity.showDialog(4);
        return true;
    }
}
