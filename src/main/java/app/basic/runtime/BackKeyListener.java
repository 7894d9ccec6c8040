/*
 * Key handler for a dialog shown by the Run activity; it decides what back and menu do there and
 * consumes back in every case.
 */
package app.basic.runtime;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velritix.basiccore.Run;

//======== [Listener]======================================================

/**
 * バックキーでアプリを終了させない場合に使う
 */
public class BackKeyListener implements DialogInterface.OnKeyListener {

	public final Run activity;

	public BackKeyListener(Run basicActivity) {
		activity = basicActivity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the press acts; the release is also consumed so it cannot reach the default
			// handling.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			if (Run.handleBackKey(activity)) {
				return true;
			}
			// メインフォームがある場合
			if (Run.mainform != null) {
				if (Run.main_form_precedence) {
					activity.backFromMainForm();
				} else {
					activity.stopProgram();
					activity.finish();
				}
				return true;
			}
			if (!Run.goback) {
				activity.showDialog(4);
				return true;
			}
			// Back is consumed even when goback is true, so the dialog's own back handling never
			// runs.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& null == Run.mainform) {
			activity.showDialog(4);
			return true;
		}
		return false;
	}
}
