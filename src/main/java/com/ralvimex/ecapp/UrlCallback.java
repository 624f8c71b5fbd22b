/*
 * Completes a share once ShareTitleTask has a page title: sends the shared link as plain text
 * through the system chooser, with the title as subject and as chooser heading.
 */
package com.ralvimex.ecapp;

import android.content.Intent;

import app.support.ShareCallback;

public final class UrlCallback implements ShareCallback {

    public final MainWebClient webClient;
    public final String url;

    public UrlCallback(final MainWebClient webClient, final String url) {
        this.webClient = webClient;
        this.url = url;
    }

    @Override
    public final void shareUrl(final String title) {
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        // A null title leaves out the subject.
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        webClient.mainActivity.startActivity(Intent.createChooser(send, title));
    }
}
