/*
 * Receives a dialog and its result; BaseListActivity's implementation ignores both.
 */
package eu.bl.common.base;

import android.app.Dialog;

public interface DialogCallback {
    public void onDialogAction(Dialog dialog, Object result);
}
