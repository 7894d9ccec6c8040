/*
 * Applies the choice made in dialog 4: the dialog is removed first, then item 0 stops the program,
 * runs Run.program again and finishes, item 1 stops and restarts it with restartRequested set, and
 * item 2 stops and finishes.
 */
package app.basic.runtime;

import android.view.View;
import android.widget.AdapterView;

import com.velritix.basiccore.Run;

public class DialogItemClickListener implements AdapterView.OnItemClickListener
{
	public final Run activity;
	
	public DialogItemClickListener(Run activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id)
	{
		this.activity.removeDialog(4);
		
		switch (which) {
		case 0:
			this.activity.stopProgram();
			this.activity.runProgram(Run.program, -1);
			this.activity.finish();
			break;
		case 2:
			this.activity.stopProgram();
			this.activity.finish();
			break;
		case 1:
			this.activity.stopProgram();
			Run.restartRequested = true;
			this.activity.restartProgram();
			break;
		}
	}
}
