/*
 * Dialog click handler that finishes the Run activity it was given, whichever button was clicked;
 * the dialog argument and button index are ignored.
 */
package app.basic.runtime;

import android.content.DialogInterface;

import com.velritix.basiccore.Run;

//======== [Listener]======================================================

	/**
	 * 終了ボタンクリック。アプリを終了する。
	 */
	public class FinishClickListener implements DialogInterface.OnClickListener {

		public final Run activity;

		public FinishClickListener(Run basicActivity) {
			activity = basicActivity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}

	}
