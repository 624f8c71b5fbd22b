/*
 * Confirm button of the LINE install prompt: asks the system to show LINE's store page through the
 * activity held by the web client, then closes the dialog.
 */
package com.ralvimex.ecapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DownloadLineListener implements DialogInterface.OnClickListener {

    public final MainWebClient webClient;

    public DownloadLineListener(final MainWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        try {
            webClient.mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=jp.naver.line.android")));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // The dialog closes even when no app can open the store link, because that failure is only
        // logged.
        dialog.dismiss();
    }
}
