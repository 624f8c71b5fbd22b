/*
 * Turns the -Dlink property into a start intent, drives MainActivity through startup under
 * Robolectric and reports what its WebView was told to load.
 */
package com.ralvimex.ecapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not one of the tests: MainApplication, then MainActivity with the launcher intent, or with a VIEW
 * intent for the link in -Dlink (a momaecapp:// link as its data, any other page as its page_url); prints the URL
 * that the WebView loads. Run: mvn -q test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        final String link = System.getProperty("link", "");
        final Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : link.startsWith("momaecapp://")
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : new Intent(Intent.ACTION_VIEW).putExtra("page_url", link);
        // setup() runs create, start and resume, so any load made during startup has happened
        // before the next line.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Reads the URL the shadow recorded; no page is fetched.
        System.out.println(shadowOf(activity.webView).getLastLoadedUrl());
    }
}
