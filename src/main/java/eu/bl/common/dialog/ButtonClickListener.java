/*
 * Forwards button clicks from a ThemedDialog to its owning BaseListActivity and dismisses the
 * dialog when onButtonClick returns true.
 */
package eu.bl.common.dialog;

import android.view.View;
import android.widget.Button;

import eu.bl.common.base.BaseListActivity;

public class ButtonClickListener implements View.OnClickListener {
	
	final ThemedDialog dialog;
	
	public ButtonClickListener(ThemedDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(View view) {
        //only react while the dialog has focus
        BaseListActivity activity = (BaseListActivity) dialog.getOwnerActivity();
        // focused is false after dismiss or loss of window focus, so those clicks are ignored; the
        // cast runs before this check, so the owner must be a BaseListActivity.
        if (dialog.focused && activity.onButtonClick((Button) view))
            dialog.dismiss();
	}
}
