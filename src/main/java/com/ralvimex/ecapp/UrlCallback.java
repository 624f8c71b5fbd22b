package com.ralvimex.ecapp;

import app.support.ShareCallback;

public final class UrlCallback implements ShareCallback {

    public final MainWebClient webClient;
    public final String url;

    public UrlCallback(final MainWebClient webClient, final String url) {
        this.webClient = webClient;
        this.url = url;
    }
}
