package com.ralvimex.ecapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import common.AppContextHolder;
import app.support.CryptoConfig;
import support.ParamEncoder;
import app.support.ShareTitleTask;
import app.support.TitleFetcher;

public final class MainWebClient extends WebViewClient {
    /**
     * Used to start activities, build dialogs, load pages and read the base URL; it must be the
     * activity whose WebView this client serves.
     */
    public final MainActivity mainActivity;

    public MainWebClient(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Starts the intent only when it targets the LINE package, and shows the install prompt if the
     * start fails. It returns true whenever the package matches, even after a failure, so the URL
     * never goes on to WebView; a missing or different package returns false.
     */
    public final boolean openLineIntent(final Intent intent) {
        final String packageName = intent.getPackage();
        String linePackage = "jp.naver.line.android";

        if (packageName != null && intent.getPackage().equals(linePackage)) {
            try {
                mainActivity.startActivity(intent);
                return true;
            } catch (Exception e) {
                showLineInstallDialog();
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the unwrapped page_url of an app-scheme link in the same view; only results starting
     * with http qualify, so other links and non-web targets return false.
     */
    public final boolean handleAppScheme(final WebView view, final String url) {
        final String pageUrl = MainActivity.parseAppSchemeUrl(url);

        if (!TextUtils.isEmpty(pageUrl) && pageUrl.startsWith("http")) {
            view.loadUrl(pageUrl);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches LINE Pay or LINE OAuth dialog URLs. Sandbox pay pages and OAuth pages go to an
     * external viewer. A payment wait page loads in the view only if installed LINE has a
     * versionCode of at least minLineVersion; otherwise, or when LINE is missing, the install
     * prompt is shown. Any other LINE Pay URL returns false and loads normally.
     */
    public final boolean handleLinePay(final WebView view, final String url) {
        final String linePayPage = "web-pay.line.me/";
        final String lineOfficialPage = "access.line.me/dialog/oauth";

        boolean linePayOrLineOfficialPage = url.contains(linePayPage) || url.contains(lineOfficialPage);

        if (linePayOrLineOfficialPage) {
            boolean isSandBox = url.contains("sandbox");
            String paymentWait = "/payment/wait";

            if (isSandBox || url.contains(lineOfficialPage)) {
                Uri uri = Uri.parse(url);
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                return true;
            } else if (url.contains(paymentWait)) {
                try {
                    int minLineVersion = 230;
                    if (minLineVersion <= mainActivity.getPackageManager().getPackageInfo("jp.naver.line.android", 0).versionCode) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        showLineInstallDialog();
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    showLineInstallDialog();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles share and login links. Sharer links fetch the page title in the background behind a
     * modal progress dialog and end in the system share sheet through UrlCallback; other matched
     * links load in the main view; one specific page asks for confirmation before leaving the app.
     */
    public final boolean handleFacebookLink(final String url) {
        final String fbShare = "https://www.facebook.com/sharer/sharer.php?kid_directed_site";
        final String lineDomain = "line.me/R";
        final String fbSharer = "www.facebook.com/sharer/";
        final String mLogin = "m.facebook.com/login";

        if (!TextUtils.isEmpty(url)){
            if (url.contains(mLogin) || url.contains(fbShare) || url.contains(lineDomain)) {
                if (url.contains(fbSharer)) {
                    final Uri shareUri = Uri.parse(url);
                    final String sharedUrl = shareUri.getQueryParameter("u");
                    // u is the shared link; when it is missing nothing starts, but true is still
                    // returned, so the sharer page itself never loads.
                    final UrlCallback callback = new UrlCallback(this, sharedUrl);

                    if (mainActivity != null && !TextUtils.isEmpty(sharedUrl)){
                        String progress = "處理中...";
                        final AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                                .setTitle(null)
                                .setMessage(progress)
                                .setCancelable(false)
                                .create();

                        dialog.show();
                        // A new single-thread executor per share runs the title fetch off the UI
                        // thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        final TitleFetcher titleFetcher = new TitleFetcher(sharedUrl);
                        executor.execute(new ShareTitleTask(titleFetcher, mainActivity, dialog, callback, executor));
                    }
                    return true;
                }
                else{
                    // Loaded in the main view even when the request came from a pop-up view.
                    mainActivity.webView.loadUrl(url);
                    return true;
                }
            }
            else if (url.contains("https://www.facebook.com/example.shop/")) {
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity);
                alertDialogBuilder.setTitle("提醒您");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage("您將開啟外部應用程式或瀏覽器以瀏覽相關頁面，要繼續？");
                String cancel = mainActivity.getString(android.R.string.no);
                CancelListener cancelListener = new CancelListener();

                alertDialogBuilder.setNegativeButton(cancel, cancelListener);
                String ok = mainActivity.getString(android.R.string.yes);
                OpenUrlListener openUrlListener = new OpenUrlListener(this, url);

                alertDialogBuilder.setPositiveButton(ok, openUrlListener);
                androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        }
        return false;
    }

    public final boolean handleLoginRedirect(final WebView view, final String url) {
        final String lineDomain = "line.me/oauth";
        final String lineMobile = "/LoginWithLine";
        final String fbDomain = "//www.facebook.com";
        final String oauth = "/oauth";
        final String intentKey = "intent://";

        if (url != null) {
            boolean fbOauth = url.contains(fbDomain) && url.contains(oauth);
            boolean lineOauth = url.contains(lineDomain) || url.contains(lineMobile);

            if (fbOauth) {
                view.loadUrl(url);
                return true;
            }
            else if (lineOauth){
                if (!url.startsWith(intentKey)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    return openLineIntent(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        String loginPage = "Login";
        String pushKey = "push";
        String versionKey = "version_check";

        // Example: "B/Login" is rewritten, while "B/Login?push=x" returns false; the rewritten URL
        // contains push, so this check never rewrites its own output.
        boolean needsPushParams = url.contains(loginPage) && !url.contains(pushKey) && !url.contains(versionKey);

        if (needsPushParams) {
            String encryPush = ParamEncoder.encode(CryptoConfig.encryptPushToken());
            String encryVersion = ParamEncoder.encode(CryptoConfig.sessionToken);
            SharedPreferences prefs = AppContextHolder.instance.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String easyOpenRedirect = null;
            String testUrl = prefs.getString("test_url", null);

            boolean isTest = !TextUtils.isEmpty(testUrl);

            if (isTest) {
                Uri testUri = Uri.parse(testUrl);
                // Same easyopen test rule as MainActivity.loadPage, so both build login pages on
                // the same host.
                boolean isBase = testUri != null && testUri.getQueryParameterNames().isEmpty() && testUri.getPathSegments().isEmpty();

                if (isBase && testUri.getHost().contains("easyopen")) {
                    easyOpenRedirect = testUri.getScheme() + ":" + testUri.getSchemeSpecificPart();
                }
            }

            String loginUrl;

            if (TextUtils.isEmpty(easyOpenRedirect)) {
                String baseUrl = CryptoConfig.getBaseUrl(mainActivity.getApplicationContext());
                loginUrl = String.format(baseUrl.concat("Login?push=%s&version_check=%s"), encryPush, encryVersion);
            } else {
                String loginFormat = easyOpenRedirect + "/Login?push=%s&version_check=%s";
                loginUrl = String.format(loginFormat, encryPush, encryVersion);
            }

            view.loadUrl(loginUrl);
            return true;
        }
        return false;
    }

    /**
     * Base-hosted URLs that contain both Login?url and Account are reloaded through loadPage as
     * redirectUrl, which appends data, push and version_check to their query. Because it runs
     * first in the chain, handleLoginRedirect never rebuilds these URLs and loses their return
     * path.
     */
    public final boolean handleAccountLogin(final String url) {
        if (!TextUtils.isEmpty(url)) {
            String baseUrl = CryptoConfig.getBaseUrl(mainActivity.getApplicationContext());

            String loginRedirect = "Login?url";
            String account = "Account";
            boolean underBase = !TextUtils.isEmpty(baseUrl) && url.startsWith(baseUrl);
            boolean hasLoginRedirect = url.contains(loginRedirect);
            boolean hasAccount =  url.contains(account);
            boolean accountLogin = underBase && hasLoginRedirect && hasAccount;

            if (accountLogin) {
                mainActivity.loadPage(null, url);
                return true;
            }
        }
        return false;
    }

    /**
     * Prompt that cannot be dismissed without a button; one button opens LINE's store page and the
     * other only closes the prompt.
     */
    public final void showLineInstallDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity);
        builder.setTitle("LINE Pay");
        builder.setMessage("尚未安裝Line, 要下載Line APP?");
        builder.setCancelable(false);
        DownloadLineListener downloadLineListener = new DownloadLineListener(this);
        builder.setPositiveButton("去下載", downloadLineListener);
        final LineCancelListener cancelLineListener = new LineCancelListener();
        builder.setNegativeButton("取消", cancelLineListener);
        builder.create().show();
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        Log.i("URL", "SHOP, onPageFinished(WebView,String), url:" + url);
        final String cookie = CookieManager.getInstance().getCookie(url);
        final String versionKey = "Version_Result";
        // getCookieValue turns a null cookie string into "", so the length and equals checks below
        // need no null test.
        String versionResult = MainActivity.getCookieValue(mainActivity, versionKey, cookie);

        if (!TextUtils.isEmpty(versionResult)) {
            try {
                JSONObject object = new JSONObject(versionResult);
                String failResult = "F";

                if (object.getString("result").equals(failResult)) {
                    // URLDecoder turns + into spaces and resolves %XX escapes in the wording.
                    mainActivity.updateMessage = URLDecoder.decode(object.getString("wording"), "UTF-8");
                    mainActivity.showUpdateDialog(object.getString("url"), mainActivity.updateMessage);
                } else
                    mainActivity.updateMessage = null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String authKey = "User_Auth";
        final String cookieAuth = MainActivity.getCookieValue(mainActivity, authKey, cookie);

        if (cookieAuth.length() > 0) {
            CryptoConfig.encryptionPayload = cookieAuth;
            // commit writes the token to preferences before returning.
            SharedPreferences.Editor editor = CryptoConfig.prefsEditor;
            editor.putString(authKey, cookieAuth);
            editor.commit();
        }

        String tokenExpire = MainActivity.getCookieValue(mainActivity, "token_expired", cookie);

        if (tokenExpire.equals("true")) {
            CryptoConfig.encryptionPayload = "";
            SharedPreferences.Editor editor = CryptoConfig.prefsEditor;
            editor.putString(authKey, "");
            editor.commit();
        }

        synchronized (this.mainActivity.lock) {
        }
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        synchronized (mainActivity.lock) {
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final String url = request.getUrl().toString();
        Log.i("URL", "shop, shouldOverrideUrlLoading(WebView,WebResourceRequest), url:" + url);
        if (handleAccountLogin(url)) {
            return true;
        } else if (handleAppScheme(view, url)) {
            return true;
        } else if (handleLinePay(view, url)) {
            return true;
        } else if (handleFacebookLink(url)) {
            return true;
        } else if (handleLoginRedirect(view, url)) {
            return true;
        } else if (url.startsWith("intent://")) {
            try {
                final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    view.loadUrl(fallbackUrl);
                    return true;
                }
                else if (openLineIntent(intent))
                    return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // The default returns false, so WebView loads the URL itself.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        if (TextUtils.isEmpty(url)) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            if (handleAccountLogin(url))
                return true;
            else if (handleAppScheme(view, url))
                return true;
            else if (handleLinePay(view, url))
                return true;
            else if (handleFacebookLink(url))
                return true;
            else if (handleLoginRedirect(view, url))
                return true;
            else {
                String keyIntent = "intent://";

                if (url.startsWith(keyIntent)) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String fallbackKey = "browser_fallback_url";
                        String fallbackUrl = intent.getStringExtra(fallbackKey);

                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                            return true;
                        }
                        else if (openLineIntent(intent))
                            return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    String keyMarket = "market://";
                    final String shareKey = "m.facebook.com/sharer";

                    if (url.startsWith(keyMarket)) {
                        boolean hasUrl = false;

                        if (!TextUtils.isEmpty(url)) {
                            Uri marketUri = Uri.parse(url);
                            final String marketId = marketUri.getQueryParameter("id");
                            String googleMarket = "com.android.vending";
                            String marketUrl;

                            try {
                                mainActivity.getPackageManager().getPackageInfo(googleMarket, 0);
                                marketUrl = url;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                marketUrl = "https://play.google.com/store/apps/details?id=" + marketId;
                            }
                            if (!TextUtils.isEmpty(marketUrl)) {
                                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
                                // NEW_TASK together with NEW_DOCUMENT opens the store outside this
                                // app's task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                mainActivity.startActivity(intent);
                                hasUrl = true;
                            }
                        }

                        if (hasUrl)
                            return true;
                    }
                    else {
                        // Mobile sharer pages load in the main view, even when the request came
                        // from a pop-up.
                        if (url.contains(shareKey)) {
                            mainActivity.webView.loadUrl(url);
                            return true;
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
