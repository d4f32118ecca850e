package jp.telrolix.vplayer.free.Helper;

import android.content.DialogInterface;

/**
 * Called when a dialog action happens, with the dialog that raised it.
 */
public interface DialogActionListener {

    /**
     * on handle dialog action
     *
     * @param dialog Dialog
     */
    void onDialogAction(DialogInterface dialog);
}
