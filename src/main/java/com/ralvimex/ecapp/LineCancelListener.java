/*
 * Cancel button of the LINE install prompt; it only closes the dialog.
 */
package com.ralvimex.ecapp;

import android.content.DialogInterface;

public final class LineCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
