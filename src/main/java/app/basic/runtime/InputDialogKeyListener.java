/*
 * Handles keys in the Run activity's input dialog: a back press goes first to Run.handleBackKey,
 * and while a program exists it then shows the exit prompt or stops and finishes; the menu key
 * without a program opens dialog 4.
 */
package app.basic.runtime;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velritix.basiccore.Run;

public class InputDialogKeyListener implements DialogInterface.OnKeyListener
{
	public final Run activity;
	
	public InputDialogKeyListener(Run activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (Run.handleBackKey(this.activity)) {
					return true;
				}
				else if (Run.program != null) {
					if (Run.promptOnExit) {
						this.activity.showExitPrompt();
					}
					else {
						this.activity.stopProgram();
						this.activity.finish();
					}
					return true;
				}
			}
			else {
				// Back releases are consumed too, so only the press acts.
				return true;
			}
		}
		else if (keyCode != KeyEvent.KEYCODE_MENU || Run.program != null) {
			return false;
		}
		
		// Also reached by a back press that handleBackKey declines while no program exists.
		this.activity.showDialog(4);
		return true;
	}
}
