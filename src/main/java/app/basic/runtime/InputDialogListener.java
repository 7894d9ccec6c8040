/*
 * Completes a pending input when the dialog's button is clicked. The typed text goes into the
 * shared target variable, and all shared input state is cleared before the dialog is removed and
 * execution resumes.
 */
package app.basic.runtime;

import android.content.DialogInterface;

import com.velritix.basiccore.Run;

public class InputDialogListener implements DialogInterface.OnClickListener {

    public final Run runner;

	public InputDialogListener(Run r) {
        runner = r;
	}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String text = Run.inputField.getText().toString();

        // For target types 1002 and 1005 the raw text is stored; for 1003 and 1004 the trimmed
        // text is parsed by the runner. Any other type leaves the variable unchanged.
        switch (Run.inputTarget.variable.type) {
        case 1002:
        case 1005:
            Run.inputTarget.setString(text);
            break;
        case 1003:
        case 1004:
            Run.inputTarget.setDouble(runner.parseNumber(text.trim()));
            break;
        }

        Run.inputPrompt = null;
        Run.inputPending = false;
        Run.inputDialog = null;
        Run.inputField = null;
        Run.inputTarget = null;

        runner.removeDialog(1);
        runner.resumeAfterInput();
    }
}
