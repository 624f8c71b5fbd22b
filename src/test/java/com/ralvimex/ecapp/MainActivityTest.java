/*
 * Launches MainActivity under Robolectric with different intents and checks the URL its WebView
 * last loaded. It also covers the toolbar, the settings switch and what onPageFinished does with
 * cookies. Expected URLs are built from CryptoConfig.getBaseUrl, and the static launch, launcher
 * and loaded helpers are shared with MainWebClientTest. Values kept in app_prefs are checked by
 * clearing the static CryptoConfig fields and rerunning MainApplication.onCreate.
 */
package com.ralvimex.ecapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.support.CryptoConfig;
import support.ParamEncoder;

/** Jobs 1 to 4 and 9: start, deep links, toolbar, settings and the cookies of a finished page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String base = CryptoConfig.getBaseUrl(app);

    /**
     * setup() drives create, start and resume, so the first page load has already happened when
     * this returns.
     */
    static ActivityController<MainActivity> launch(final Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * ShadowWebView records the argument of the last loadUrl call, which is what every URL check
     * compares.
     */
    static String loaded(final MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Builds a momaecapp link with an encoded page_url and two extra parameters. The tests expect
     * those extras to be appended to the page, so base + "Product?id=7" loads as base +
     * "Product?id=7&transactionId=T1&orderId=O2".
     */
    private Intent deepLink(final String page) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("momaecapp://open?page_url=" + ParamEncoder.encode(page) + "&transactionId=T1&orderId=O2"));
    }

    /** A later run of the app: the memory is gone, MainApplication restores what app_prefs keep. */
    private void restart() {
        // Only the two fields MainApplication restores are cleared, so anything that survives must
        // have come back from app_prefs.
        CryptoConfig.encryptionPayload = "";
        CryptoConfig.pushEnabled = false;
        app.onCreate();
    }

    private void finishPage(final MainActivity activity, final String url, final String cookie) {
        // All cookies are removed first so onPageFinished sees only the one given; idling lets any
        // dialog it posts appear.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(url, cookie);
        activity.webViewClient.onPageFinished(activity.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithoutLoginOpensTheShopWithThePushToken() throws Exception {
        final String url = loaded(launch(launcher()).get());
        // With no saved login, data is empty; push carries an uppercase hex string of ciphertext.
        final Matcher m = Pattern.compile(Pattern.quote(base + "?data=&push=") + "([0-9A-F]+)&version_check=").matcher(url);
        assertTrue(url, m.matches());
        final Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Arrays.copyOf pads or cuts the key bytes to exactly 32, giving a 256-bit key for AES in
        // ECB mode with PKCS5 padding.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("AES_SECRET_KEY_PLACEHOLDER".getBytes(), 32), "AES"));
        // The decrypted push value is a JSON object with an empty PushToken and a DeviceType
        // field.
        assertEquals("{\"PushToken\":\"\",\"DeviceType\":\"01\"}",
                new String(aes.doFinal(HexFormat.of().parseHex(m.group(1))), StandardCharsets.UTF_8));
    }

    @Test
    public void loginKeptFromAnEarlierRunOpensTheLoginPage() throws Exception {
        // A User_Auth cookie on a finished page stores the login. After restart, the start URL
        // switches to base + "Login?data=" with that login encrypted.
        finishPage(launch(launcher()).get(), base, "User_Auth=member-42");
        restart();
        final String url = loaded(launch(launcher()).get());
        final Matcher m = Pattern.compile(Pattern.quote(base + "Login?data=") + "([^&]+)&push=[0-9A-F]+&version_check=").matcher(url);
        assertTrue(url, m.matches());

        final byte[] pem;
        try (InputStream in = getClass().getResourceAsStream("/private_key.pem")) {
            pem = in.readAllBytes();
        }
        // Removing the PEM header and footer lines leaves a MIME Base64 PKCS#8 body that
        // KeyFactory can read.
        final String body = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(body))));
        // data is URL-encoded Base64 of RSA PKCS#1 ciphertext, so it is URL-decoded before being
        // Base64-decoded.
        final byte[] cipherText = Base64.getMimeDecoder().decode(URLDecoder.decode(m.group(1), "UTF-8"));
        assertEquals("member-42", new String(rsa.doFinal(cipherText), StandardCharsets.UTF_8));
    }

    @Test
    public void deepLinkAndPageUrlOpenTheirPage() {
        final String page = base + "Product?id=7";
        final ActivityController<MainActivity> controller = launch(deepLink(page));
        final MainActivity activity = controller.get();
        assertEquals(page + "&transactionId=T1&orderId=O2", loaded(activity));

        // A plain page_url extra, delivered to the running activity through onNewIntent, loads
        // exactly as given with nothing appended.
        controller.newIntent(new Intent().putExtra("page_url", base + "Cart"));
        assertEquals(base + "Cart", loaded(activity));

        // Once a login is known, the deep link is not loaded directly: loginUrl loads instead,
        // with the full target, extras included, encoded into its url parameter.
        CryptoConfig.encryptionPayload = "member-42";
        controller.newIntent(deepLink(page));
        assertTrue(activity.loginUrl, activity.loginUrl.startsWith(base + "Login?data="));
        assertEquals(activity.loginUrl + "&url=" + ParamEncoder.encode(page + "&transactionId=T1&orderId=O2"), loaded(activity));
    }

    @Test
    public void deepLinkOutsideBaseOpensTheStartPage() {
        // A page_url outside base, whether from a deep link or an extra, falls back to the start
        // page with data and push.
        final ActivityController<MainActivity> controller = launch(deepLink("https://elsewhere.example/Product"));
        assertTrue(loaded(controller.get()).startsWith(base + "?data=&push="));
        controller.newIntent(new Intent().putExtra("page_url", "https://elsewhere.example/Product"));
        assertTrue(loaded(controller.get()).startsWith(base + "?data=&push="));

        controller.get().webView.loadUrl(base + "Cart");
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("an intent with no link changes nothing", base + "Cart", loaded(controller.get()));
    }

    @Test
    public void toolbarActsOnTheWebViewAndBackKeyMovesTheTaskBack() {
        final MainActivity activity = launch(launcher()).get();
        final ShadowWebView web = shadowOf(activity.webView);
        // Two history entries give both navigation buttons somewhere to go; the shadow counts each
        // call.
        web.pushEntryToHistory(base + "A");
        web.pushEntryToHistory(base + "B");
        activity.findViewById(R.id.ivWebBack).performClick();
        assertEquals(1, web.getGoBackInvocations());
        activity.findViewById(R.id.ivWebForward).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        activity.findViewById(R.id.flWebReload).performClick();
        assertEquals(1, web.getReloadInvocations());

        // Even with WebView history present, the back key does not go back in the page: it moves
        // the task to the background and leaves the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsSwitchKeepsPushNotificationsInAppPrefs() {
        final MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.app_settings).performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingFragmentActivity.class.getName(), started.getComponent().getClassName());

        final SettingFragmentActivity settings = Robolectric.buildActivity(SettingFragmentActivity.class, started).setup().get();
        final CompoundButton pushSwitch = settings.findViewById(R.id.push_switch);
        assertFalse(pushSwitch.isChecked());
        pushSwitch.performClick();
        assertTrue(CryptoConfig.pushEnabled);
        // The switch click wrote through the shared editor, so after restart the flag comes back
        // from app_prefs and a fresh settings screen shows it checked.
        restart();
        assertTrue(CryptoConfig.pushEnabled);
        assertTrue(Robolectric.buildActivity(SettingFragmentActivity.class).setup().get()
                .<CompoundButton>findViewById(R.id.push_switch).isChecked());
    }

    @Test
    public void failedVersionCheckShowsTheUpdateDialog() {
        final MainActivity activity = launch(launcher()).get();
        // Version_Result holds JSON with result, URL-encoded wording and a store url. Result "T"
        // shows nothing, while "F" shows the update dialog with the decoded wording.
        final String versionCookie = "Version_Result={\"result\":\"RESULT\",\"wording\":\"" + ParamEncoder.encode("請更新 App")
                + "\",\"url\":\"https://store.example/app\"}";
        finishPage(activity, base, versionCookie.replace("RESULT", "T"));
        assertNull(ShadowDialog.getLatestDialog());

        finishPage(activity, base, versionCookie.replace("RESULT", "F"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("請更新 App", activity.updateMessage);
        assertEquals("請更新 App", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens url with ACTION_VIEW, closes the dialog and clears
        // updateMessage.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://store.example/app", opened.getDataString());
        assertNull(activity.updateMessage);
        assertFalse(dialog.isShowing());

        finishPage(activity, base, versionCookie.replace("RESULT", "F"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog and clears updateMessage; no activity is
        // started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.updateMessage);
    }

    @Test
    public void loginCookieIsKeptAndTokenExpiredClearsIt() {
        final MainActivity activity = launch(launcher()).get();
        // User_Auth is copied to both the in-memory payload and app_prefs, so the next run starts
        // logged in.
        finishPage(activity, base, "User_Auth=member-42");
        assertEquals("member-42", CryptoConfig.encryptionPayload);
        assertEquals("member-42", CryptoConfig.prefs.getString("User_Auth", null));

        // token_expired=true sets both copies to an empty string rather than removing the key.
        finishPage(activity, base, "token_expired=true");
        assertEquals("", CryptoConfig.encryptionPayload);
        assertEquals("", CryptoConfig.prefs.getString("User_Auth", null));
    }
}
