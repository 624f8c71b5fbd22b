/*
 * Confirm button of the external-link prompt: hands the stored URL to whichever app handles a VIEW
 * intent, through the activity held by the web client.
 */
package com.ralvimex.ecapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlListener implements DialogInterface.OnClickListener {

    public final String url;

    public final MainWebClient webClient;

    public OpenUrlListener(final MainWebClient webClient, final String url) {
        this.webClient = webClient;
        this.url = url;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // When no app can open the URL, the failure is only logged and the user stays in the app.
        try {
            webClient.mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
