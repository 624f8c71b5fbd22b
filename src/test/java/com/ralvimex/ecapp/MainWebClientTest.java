/*
 * Calls the WebView clients that MainActivity installs and checks what each link or window request
 * leads to: the URL loaded into the main view, the intent started, or the dialog shown.
 * onCreateWindow covers dialog windows and plain windows. shouldOverrideUrlLoading covers login,
 * deep-link, payment, intent:, market: and page links. A sharer link runs a title fetch against a
 * local HTTP server before the share sheet opens, and the helpers idle the main looper so posted
 * dialogs and activity starts are visible.
 */
package com.ralvimex.ecapp;

import static com.ralvimex.ecapp.MainActivityTest.launch;
import static com.ralvimex.ecapp.MainActivityTest.launcher;
import static com.ralvimex.ecapp.MainActivityTest.loaded;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.support.CryptoConfig;
import app.support.ShareTitleTask;
import app.support.TitleFetcher;
import support.ParamEncoder;

/** Jobs 6 to 8: new windows, link routing and sharing, through the clients that the WebView calls. */
@RunWith(RobolectricTestRunner.class)
public class MainWebClientTest {
    /**
     * The package whose install state and version code the payment and intent: routing checks, and
     * which market links target.
     */
    private static final String LINE = "jp.naver.line.android";

    private final String base = CryptoConfig.getBaseUrl(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        activity = launch(launcher()).get();
        web = activity.webView;
    }

    /** As the WebView asks for a link: the request form, which hands on to the String form. */
    private boolean route(final String url) {
        final boolean handled = activity.webViewClient.shouldOverrideUrlLoading(web, new Request(url));
        // Idling lets dialogs or activity starts posted by the routing show up before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private Intent started() {
        // Pops the next recorded activity start, or null when the routing started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The version code is what the wait-page routing compares: 230 loads the page in the view,
     * while 229 shows the install prompt.
     */
    private void installLine(final int versionCode) {
        final PackageInfo line = new PackageInfo();
        line.packageName = LINE;
        line.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(line);
    }

    @Test
    public void dialogWindowShowsASecondWebViewWithOk() {
        // The transport carries the new WebView back to the caller, and the message targets the
        // main looper.
        final WebView.WebViewTransport transport = web.new WebViewTransport();
        final Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // A dialog window gets a second WebView that shares the main client. It is shown in an
        // AlertDialog whose negative button is OK and closes it.
        assertTrue(activity.chromeClient.onCreateWindow(web, true, true, message));
        final WebView popup = transport.getWebView();
        assertNotSame(web, popup);
        assertSame(activity.webViewClient, shadowOf(popup).getWebViewClient());

        final AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        final Button ok = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getText(android.R.string.ok), ok.getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void plainWindowLoadsTheLinkInTheMainViewOnlyWithAGesture() {
        // With an anchor under the touch, a plain window creates nothing: the anchor's URL loads
        // in the main view, but only when the request came with a user gesture.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "News"));
        final Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        assertFalse(activity.chromeClient.onCreateWindow(web, false, false, message));
        assertNotEquals(base + "News", loaded(activity));
        assertFalse(activity.chromeClient.onCreateWindow(web, false, true, message));
        assertEquals(base + "News", loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // Without an anchor URL, a separate host WebView is handed back, and any page it is asked
        // to load goes to the main view instead.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        final WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(activity.chromeClient.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        final WebView host = transport.getWebView();
        assertNotSame("the parent cannot host its own window", web, host);
        assertTrue(shadowOf(host).getWebViewClient().shouldOverrideUrlLoading(host, base + "Popup"));
        assertEquals(base + "Popup", loaded(activity));
    }

    @Test
    public void accountLoginAndAppSchemeLinksLoadTheirPages() {
        // Account/Login links load unchanged and become loginUrl; once a login is known, data,
        // push and version_check are appended.
        final String account = base + "Account/Login?url=/Member";
        assertTrue(route(account));
        assertEquals(account, loaded(activity));
        assertEquals(account, activity.loginUrl);

        CryptoConfig.encryptionPayload = "member-42";
        assertTrue(route(account));
        assertTrue(loaded(activity), loaded(activity).matches(java.util.regex.Pattern.quote(account + "&data=") + "[^&]+&push=[0-9A-F]+&version_check="));

        // A momaecapp link inside the view is routed like a launch deep link, with its extras
        // appended to page_url.
        assertTrue(route("momaecapp://open?page_url=" + ParamEncoder.encode(base + "Event") + "&transactionId=1&orderId=2"));
        assertEquals(base + "Event&transactionId=1&orderId=2", loaded(activity));
    }

    @Test
    public void linePayAndLineLoginRouting() {
        // The sandbox payment page and the LINE web login are handed to an outside activity
        // instead of loading in the view.
        final String sandbox = "https://sandbox-web-pay.line.me/web/payment/wait?transactionReserveId=1";
        assertTrue(route(sandbox));
        assertEquals(sandbox, started().getDataString());
        final String lineLogin = "https://access.line.me/dialog/oauth/weblogin?loginState=1";
        assertTrue(route(lineLogin));
        assertEquals(lineLogin, started().getDataString());

        final String wait = "https://web-pay.line.me/web/payment/wait?transactionReserveId=2";
        installLine(230);
        assertTrue(route(wait));
        assertEquals(wait, loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // Below version 230 the install dialog appears, and its positive button opens the market
        // page for LINE. With no package at all a new dialog appears, and its negative button
        // starts nothing.
        installLine(229);
        assertTrue(route(wait + "&old"));
        assertNotEquals(wait + "&old", loaded(activity));
        final AlertDialog install = latestDialog();
        assertEquals("尚未安裝Line, 要下載Line APP?", ((TextView) install.findViewById(android.R.id.message)).getText().toString());
        click(install, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + LINE, started().getDataString());
        assertFalse(install.isShowing());

        shadowOf(activity.getPackageManager()).deletePackage(LINE);
        assertTrue(route(wait + "&none"));
        assertNotSame(install, latestDialog());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(started());

        // checkActivities(true) makes Robolectric fail any start that no activity can take; the
        // positive click must still close the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route(wait + "&nostore"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void facebookAndLineLoginLinksLoadInTheView() {
        // Each of these social login and share links loads in the view and starts no activity.
        for (final String link : new String[]{
                "https://m.facebook.com/login.php?next=x",
                "https://line.me/R/ti/p/@shop",
                "https://www.facebook.com/v2.8/dialog/oauth?client_id=1",
                "https://access.line.me/oauth2/v2.1/authorize?client_id=1",
                base + "LoginWithLine?returnUrl=x",
                "https://m.facebook.com/sharer.php?u=x"}) {
            assertTrue(link, activity.webViewClient.shouldOverrideUrlLoading(web, link));
            assertEquals(link, loaded(activity));
        }
        assertNull(started());
    }

    @Test
    public void loginLinkWithoutPushIsReplacedByTheShopsLoginPage() {
        // A Member/Login link without push is replaced by base + "Login?push=" with a hex value.
        // One that already has push returns false, so the WebView loads it itself and the activity
        // calls no loadUrl.
        assertTrue(route(base + "Member/Login?returnUrl=x"));
        assertTrue(loaded(activity), loaded(activity).matches(java.util.regex.Pattern.quote(base + "Login?push=") + "[0-9A-F]+&version_check="));

        final String already = base + "Member/Login?push=1&version_check=2";
        assertFalse(route(already));
        assertNotEquals(already, loaded(activity));
    }

    @Test
    public void intentLinksGoToTheirFallbackOrTheLineApp() {
        // An intent: link with an https browser_fallback_url loads the decoded fallback in the
        // view.
        assertTrue(route("intent://pay#Intent;scheme=https;S.browser_fallback_url=" + ParamEncoder.encode(base + "Pay") + ";end"));
        assertEquals(base + "Pay", loaded(activity));

        // A line scheme with a package starts an intent aimed at that package.
        assertTrue(route("intent://open#Intent;scheme=line;package=" + LINE + ";end"));
        assertEquals(LINE, started().getPackage());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no activity can take the LINE login intent, the same install prompt is shown.
        assertTrue(route("intent://oauth/LoginWithLine#Intent;scheme=line;package=" + LINE + ";end"));
        assertEquals("尚未安裝Line, 要下載Line APP?",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // Unknown schemes and a file: fallback return false, and the fallback is never loaded.
        assertFalse(route("intent://other#Intent;scheme=other;package=com.example.other;end"));
        final String file = "file:///android_asset/page.html";
        assertFalse(route("intent://page#Intent;scheme=https;S.browser_fallback_url=" + ParamEncoder.encode(file) + ";end"));
        assertNotEquals(file, loaded(activity));
    }

    @Test
    public void marketLinksOpenTheStoreAppOrItsWebPage() {
        // Without the store app, a market: link opens its web page on play.google.com; once
        // com.android.vending is installed, the market: URI itself is started in a new task.
        assertTrue(route("market://details?id=com.example.app"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", started().getDataString());

        final PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertTrue(route("market://details?id=com.example.app"));
        final Intent opened = started();
        assertEquals("market://details?id=com.example.app", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shopsFacebookPageAsksBeforeLeaving() {
        // A facebook.com page asks first. The negative button starts nothing and the positive one
        // opens the page with ACTION_VIEW; when no activity can take it, the positive click starts
        // nothing and the test still completes.
        final String page = "https://www.facebook.com/example.shop/posts/1";
        assertTrue(route(page));
        assertNull(started());
        AlertDialog dialog = latestDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(started());

        assertTrue(route(page));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        final Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route(page));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(started());
    }

    @Test
    public void sharerLinkSharesThePageWithItsTitle() throws Exception {
        // Port 0 lets the system pick a free loopback port. /titled serves an og:title, /untitled
        // only a plain title and /missing a 404, so the last two must share with a null subject.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String html = exchange.getRequestURI().getPath().equals("/titled")
                    ? "<html><head><meta property=\"og:title\" content=\"好物推薦\"></head><body></body></html>"
                    : "<html><head><title>plain</title></head><body></body></html>";
            final byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertShared(root + "titled", "好物推薦");
            assertShared(root + "untitled", null);
            assertShared(root + "missing", null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledTitleFetchClosesTheDialogAndStopsItsExecutor() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setMessage("處理中...").create();
        dialog.show();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Cancelling the task must close its progress dialog and shut down the executor it was
        // given.
        new ShareTitleTask(new TitleFetcher(base), activity, dialog, new UrlCallback(activity.webViewClient, base), executor).cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(executor.isShutdown());
    }

    private void assertShared(final String page, final String title) throws InterruptedException {
        // The page to share travels URL-encoded in the sharer's u parameter.
        final String sharer = "https://www.facebook.com/sharer/sharer.php?kid_directed_site=0&u=" + ParamEncoder.encode(page);
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(web, new Request(sharer)));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("處理中...", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        Intent chooser = null;
        // The fetch completes off the main thread, so the loop sleeps and idles up to 200 times 50
        // ms, about 10 seconds, until the chooser intent appears.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = started();
        }
        assertNotNull("no share sheet for " + page, chooser);
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND of text/plain with the page as text and the fetched
        // title, or null, as subject.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(page, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A main-frame request for a link the user followed. */
    private static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(final String url) {
            // The Uri is parsed once here; every other getter returns a fixed value.
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
