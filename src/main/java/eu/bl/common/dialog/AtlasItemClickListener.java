/*
 * Dismisses the difficulty dialog when a row is tapped and reports the tapped position, which is
 * the atlas frame index, to the owner activity as the dialog action.
 */
package eu.bl.common.dialog;

import android.view.View;
import android.widget.AdapterView;

import eu.bl.common.base.DialogCallback;

class AtlasItemClickListener implements AdapterView.OnItemClickListener {

        final DifficultyDialog dialog;

        AtlasItemClickListener(DifficultyDialog dialog) {
            this.dialog = dialog;
        }

        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            // The owner activity must implement DialogCallback, or the cast fails after the dialog
            // has already been dismissed.
            dialog.dismiss();
            ((DialogCallback) dialog.getOwnerActivity()).onDialogAction(dialog, pos);
        }
    }
