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
    public final MainActivity mainActivity;

    public MainWebClient(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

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

    public final boolean handleAppScheme(final WebView view, final String url) {
        final String parseUrl = MainActivity.parseAppSchemeUrl(url);

        if (!TextUtils.isEmpty(parseUrl) && parseUrl.startsWith("http")) {
            view.loadUrl(parseUrl);
            return true;
        } else {
            return false;
        }
    }

    public final boolean handleLinePay(final WebView view, final String str) {
        final String linePayPage = "web-pay.line.me/";
        final String lineOfficialPage = "access.line.me/dialog/oauth";

        boolean linePayOrLineOfficialPage = str.contains(linePayPage) || str.contains(lineOfficialPage);

        if (linePayOrLineOfficialPage) {
            boolean isSandBox = str.contains("sandbox");
            String getState = "/payment/wait";

            if (isSandBox || str.contains(lineOfficialPage)) {
                Uri fakeUri = Uri.parse(str);
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", fakeUri));
                return true;
            } else if (str.contains(getState)) {
                try {
                    int lineVersionCode = 230;
                    if (lineVersionCode <= mainActivity.getPackageManager().getPackageInfo("jp.naver.line.android", 0).versionCode) {
                        view.loadUrl(str);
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

    public final boolean handleFacebookLink(final String str) {
        final String fbShare = "https://www.facebook.com/sharer/sharer.php?kid_directed_site";
        final String lineDomain = "line.me/R";
        final String fbSharer = "www.facebook.com/sharer/";
        final String mLogin = "m.facebook.com/login";

        if (!TextUtils.isEmpty(str)){
            if (str.contains(mLogin) || str.contains(fbShare) || str.contains(lineDomain)) {
                if (str.contains(fbSharer)) {
                    final Uri shareUri = Uri.parse(str);
                    final String url = shareUri.getQueryParameter("u");
                    final UrlCallback callback = new UrlCallback(this, url);

                    if (mainActivity != null && !TextUtils.isEmpty(url)){
                        String progress = "處理中...";
                        final AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                                .setTitle(null)
                                .setMessage(progress)
                                .setCancelable(false)
                                .create();

                        dialog.show();
                        ExecutorService exeListener = Executors.newSingleThreadExecutor();
                        final TitleFetcher titleFetcher = new TitleFetcher(url);
                        exeListener.execute(new ShareTitleTask(titleFetcher, mainActivity, dialog, callback, exeListener));
                    }
                    return true;
                }
                else{
                    mainActivity.webView.loadUrl(str);
                    return true;
                }
            }
            else if (str.contains("https://www.facebook.com/example.shop/")) {
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity);
                alertDialogBuilder.setTitle("提醒您");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage("您將開啟外部應用程式或瀏覽器以瀏覽相關頁面，要繼續？");
                String cancel = mainActivity.getString(android.R.string.no);
                CancelListener cancelListener = new CancelListener();

                alertDialogBuilder.setNegativeButton(cancel, cancelListener);
                String ok = mainActivity.getString(android.R.string.yes);
                OpenUrlListener openUrlListener = new OpenUrlListener(this, str);

                alertDialogBuilder.setPositiveButton(ok, openUrlListener);
                androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        }
        return false;
    }

    public final boolean handleLoginRedirect(final WebView view, final String str) {
        final String lineDomain = "line.me/oauth";
        final String lineMobile = "/LoginWithLine";
        final String fbDomain = "//www.facebook.com";
        final String oauth = "/oauth";
        final String intentKey = "intent://";

        if (str != null) {
            boolean fbOuath = str.contains(fbDomain) && str.contains(oauth);
            boolean lineOuath = str.contains(lineDomain) || str.contains(lineMobile);

            if (fbOuath) {
                view.loadUrl(str);
                return true;
            }
            else if (lineOuath){
                if (!str.startsWith(intentKey)) {
                    view.loadUrl(str);
                    return true;
                }
                try {
                    Intent intent = Intent.parseUri(str, Intent.URI_INTENT_SCHEME);
                    return openLineIntent(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        String loginPage = "Login";
        String pushKey = "push";
        String versionKey = "version_check";

        boolean cantPush = !str.contains(loginPage) || str.contains(pushKey) || str.contains(versionKey);
        boolean canPush = !cantPush;

        if (canPush) {
            String encryPush = ParamEncoder.encode(CryptoConfig.encryptPushToken());
            String encryVersion = ParamEncoder.encode(CryptoConfig.sessionToken);
            SharedPreferences prefs = AppContextHolder.instance.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String easyOpenRedirect = null;
            String testUrl = prefs.getString("test_url", null);

            boolean isTest = !TextUtils.isEmpty(testUrl);

            if (isTest) {
                Uri testUri = Uri.parse(testUrl);
                boolean isEmpty = testUri != null && testUri.getQueryParameterNames().isEmpty() && testUri.getPathSegments().isEmpty();

                if (isEmpty && testUri.getHost().contains("easyopen")) {
                    easyOpenRedirect = testUri.getScheme() + ":" + testUri.getSchemeSpecificPart();
                }
            }

            String easyOpenUrl;

            if (TextUtils.isEmpty(easyOpenRedirect)) {
                String baseUrl = CryptoConfig.getBaseUrl(mainActivity.getApplicationContext());
                easyOpenUrl = String.format(baseUrl.concat("Login?push=%s&version_check=%s"), encryPush, encryVersion);
            } else {
                String redirPage = easyOpenRedirect + "/Login?push=%s&version_check=%s";
                easyOpenUrl = String.format(redirPage, encryPush, encryVersion);
            }

            view.loadUrl(easyOpenUrl);
            return true;
        }
        return false;
    }

    public final boolean handleAccountLogin(final String str) {
        if (!TextUtils.isEmpty(str)) {
            String baseUrl = CryptoConfig.getBaseUrl(mainActivity.getApplicationContext());

            String logOut = "Login?url";
            String account = "Account";
            boolean accountPage = !TextUtils.isEmpty(baseUrl) && str.startsWith(baseUrl);
            boolean loginPage = str.contains(logOut);
            boolean accountLogout =  str.contains(account);
            boolean accLoginLogout = accountPage && loginPage && accountLogout;

            if (accLoginLogout) {
                mainActivity.loadPage(null, str);
                return true;
            }
        }
        return false;
    }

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
        String restoreVersionCheck = MainActivity.getCookieValue(mainActivity, versionKey, cookie);

        if (!TextUtils.isEmpty(restoreVersionCheck)) {
            try {
                JSONObject object = new JSONObject(restoreVersionCheck);
                String failResult = "F";

                if (object.getString("result").equals(failResult)) {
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
        Uri fakeUri = request.getUrl();
        final String url = fakeUri.toString();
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
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                mainActivity.startActivity(intent);
                                hasUrl = true;
                            }
                        }

                        if (hasUrl)
                            return true;
                    }
                    else {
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
