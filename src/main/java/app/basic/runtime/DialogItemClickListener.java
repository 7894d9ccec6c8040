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
		// Removed before acting, so the next showDialog(4) builds the dialog afresh.
		this.activity.removeDialog(4);
		
		switch (which) {
		// Item order is run again, restart, then exit, so indices 1 and 2 are not in case order.
		case 0:
			Run.stopRunning(this.activity);
			this.activity.runProgram(Run.programSource, -1);
			this.activity.finish();
			break;
		case 2:
			Run.stopRunning(this.activity);
			this.activity.finish();
			break;
		case 1:
			Run.stopRunning(this.activity);
			Run.restartRequested = true;
			this.activity.restartProgram();
			break;
		}
	}
}
