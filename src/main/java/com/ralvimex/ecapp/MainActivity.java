/*
 * Hosts the app's single WebView and decides what it loads. On start and on each new intent, a
 * target URL is taken from the intent, and loadPage wraps it in a login URL that carries encrypted
 * data, push and version values. Navigation decisions go to MainWebClient; new windows and file
 * choosers go to the inner ChromeClient. A file request is a chain: onShowFileChooser stores the
 * page's callback and parameters in fields, the permission result opens a bottom pop-up whose
 * listeners start capture or picking, and the capture or gallery result answers the callback and
 * clears the shared fields.
 */
package com.ralvimex.ecapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import common.AppContextHolder;
import common.CameraCaptureListener;
import common.PhotoPickerListener;
import common.PopupCloseListener;
import app.support.CryptoConfig;
import support.ParamEncoder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Assigned in onCreate, and loadPage and the toolbar handlers use it, so loadPage must not run
     * before onCreate has set it.
     */
    public WebView webView;

    public final ChromeClient chromeClient;
    /**
     * Monitor that MainWebClient synchronizes on when pages start and finish.
     */
    public final Object lock = new Object();
    /**
     * Last login page built by loadPage, with or without the encrypted data parameter.
     */
    public String loginUrl;

    /**
     * All launchers are registered in the constructor, because AndroidX only accepts registration
     * before the activity reaches STARTED.
     */
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher videoCaptureLauncher;
    public final ActivityResultLauncher photoCaptureLauncher;
    public final ActivityResultLauncher galleryPickLauncher;
    public final MainWebClient webViewClient;

    /**
     * Pending chooser state set by onShowFileChooser; every result path below answers
     * filePathCallback with files or null and then resets these fields to null.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Output location of a pending camera capture, returned to the page as the single file when
     * capture succeeds.
     */
    public Uri captureUri;
    /**
     * Decoded wording of a failed version check, set by MainWebClient and cleared by either button
     * of the update dialog.
     */
    public String updateMessage;

    public MainActivity() {
        chromeClient = new ChromeClient();
        // Runs after the prompt started by onShowFileChooser. Camera access is always required; on
        // API 33 and higher it is enough on its own, and below that read access to storage is also
        // needed.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback() {

                    @Override
                    public final void onActivityResult(final Object obj) {
                        final MainActivity mainActivity = MainActivity.this;
                        if (
                                (
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                        && ContextCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                ) || (
                                        ContextCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                )
                        ) {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            final WebChromeClient.FileChooserParams fileChooserParams = mainActivity.fileChooserParams;
                            final String[] acceptTypes = fileChooserParams.getAcceptTypes();
                            final int videoChooser = acceptTypes != null && acceptTypes.length > 0 && acceptTypes[0].startsWith("video") ? 1 : 0;
                            final LayoutInflater inflater = mainActivity.getLayoutInflater();
                            // The close, camera and picker buttons of this pop-up all share the
                            // same pop-up window and pending callback.
                            View popupView = inflater.inflate(R.layout.popup_media_chooser, null);
                            PopupWindow popupWindow = new PopupWindow(popupView);
                            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            popupView.findViewById(android.R.id.closeButton).setOnClickListener(
                                    new PopupCloseListener(mainActivity, popupWindow)
                            );
                            popupView.findViewById(R.id.camera_capture).setOnClickListener(
                                    new CameraCaptureListener(
                                            mainActivity,
                                            popupWindow,
                                            filePathCallback,
                                            fileChooserParams,
                                            videoChooser
                                    )
                            );
                            popupView.findViewById(R.id.photo_picker).setOnClickListener(
                                    new PhotoPickerListener(
                                            mainActivity,
                                            popupWindow,
                                            filePathCallback,
                                            fileChooserParams,
                                            videoChooser
                                    )
                            );
                            // Full width and anchored to the bottom center of the window.
                            popupWindow.showAtLocation(popupView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        } else {
                            // Without permission the page receives null, so its file input can
                            // open a chooser again, and all pending state is dropped.
                            Toast.makeText(
                                    mainActivity,
                                    "無相機存取權限.",
                                    Toast.LENGTH_LONG
                            ).show();

                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;

                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                                mainActivity.filePathCallback = null;
                            }

                            mainActivity.fileChooserParams = null;
                            mainActivity.captureUri = null;
                        }
                    }
                }
        );
        // A recording result of true returns captureUri as the only file and false returns null;
        // in both cases the three pending fields are cleared.
        videoCaptureLauncher = registerForActivityResult(
                new ActivityResultContracts.CaptureVideo(),
                new ActivityResultCallback() {

                    @Override
                    public final void onActivityResult(final Object obj) {
                        final boolean success = (Boolean) obj;
                        final MainActivity mainActivity = MainActivity.this;

                        if (success) {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(new Uri[]{mainActivity.captureUri});
                            }
                        } else {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                            }
                        }

                        mainActivity.captureUri = null;
                        mainActivity.fileChooserParams = null;
                        mainActivity.filePathCallback = null;
                    }
                }
        );
        // Same handling as video capture, for a still photo written to captureUri.
        photoCaptureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback() {
                    @Override
                    public final void onActivityResult(final Object obj) {
                        final boolean success = (Boolean) obj;
                        final MainActivity mainActivity = MainActivity.this;

                        if (success) {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(new Uri[]{mainActivity.captureUri});
                            }
                        } else {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                            }
                        }

                        mainActivity.captureUri = null;
                        mainActivity.fileChooserParams = null;
                        mainActivity.filePathCallback = null;
                    }
                }
        );
        // GetContent returns a content Uri, or null when the user backs out without choosing.
        galleryPickLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback() {

                    @Override
                    public final void onActivityResult(final Object obj) {
                        Uri uri = (Uri) obj;
                        final String dataColumn = "_data";
                        // The file path column is looked up so that an item with a known path is
                        // returned as a file Uri instead; when several rows match, sorting by date
                        // taken puts the newest first.
                        String[] projection = new String[]{dataColumn, "datetaken"};
                        final MainActivity mainActivity = MainActivity.this;
                        android.content.ContentResolver contentResolver = mainActivity.getContentResolver();
                        Cursor cursor = uri == null ? null : contentResolver.query(uri, projection, null, null, "datetaken desc");

                        // With no row, a missing column or an empty path, the original content Uri
                        // is kept.
                        if (cursor != null && cursor.moveToFirst()) {
                            int dataIndex = cursor.getColumnIndex(dataColumn);
                            String filePath = dataIndex >= 0 ? cursor.getString(dataIndex) : null;

                            if (!TextUtils.isEmpty(filePath)) {
                                uri = Uri.fromFile(new File(filePath));
                            }
                        }
                        // Closed on every path that produced a cursor, including the case where it
                        // had no row.
                        if (cursor != null) {
                            cursor.close();
                        }

                        // A null uri here means nothing was chosen, so the page receives null.
                        if (uri != null) {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(new Uri[]{uri});
                            }
                        } else {
                            ValueCallback<Uri[]> filePathCallback = mainActivity.filePathCallback;
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                            }
                        }

                        mainActivity.captureUri = null;
                        mainActivity.fileChooserParams = null;
                        mainActivity.filePathCallback = null;
                    }
                }
        );
        webViewClient = new MainWebClient(this);
    }

    /**
     * Splits a cookie string on semicolons and returns the text after the first '=' of the first
     * entry named cookieName. Example: for "a=1; User_Auth=xyz" and User_Auth it returns xyz. A
     * null string, a missing name or an empty value such as "User_Auth=" give "", never null, so
     * callers can use length or equals directly.
     */
    public static String getCookieValue(MainActivity mainActivity, final String cookieName, final String cookies) {
        String value = "";
        if (cookies != null) {
            final String[] cookieList = cookies.split(";");
            if (cookieList != null) {
                for (final String cookie : cookieList) {
                    final String curCookie = cookie.trim();
                    // Matching the name together with '=' keeps a cookie named User_AuthX from
                    // matching User_Auth.
                    if (curCookie.startsWith(cookieName + "=")){
                        final int i = curCookie.indexOf("=") + 1;
                        if (i < curCookie.length()) {
                            return curCookie.substring(i);
                        }
                        // An empty value ends the scan instead of looking for a later entry with
                        // the same name.
                        break;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Turns an intent into the URL to open. With data, an app-scheme link is unwrapped by
     * parseAppSchemeUrl; otherwise the url query parameter is used and a test_url preference is
     * written. Without data, the page_url extra is read from this intent, then from the launch
     * intent. Any result that does not start with the configured base URL becomes "", so loadPage
     * falls back to its default login page.
     */
    public final String resolveIntentUrl(final Intent intent) {
        String url;
        final Uri data = intent.getData();
        if (data != null) {
            url = parseAppSchemeUrl(data.toString());

            if (TextUtils.isEmpty(url)) {
                url = data.getQueryParameter("url");
                String testUrl = data.getQueryParameter("testurl");

                try {
                    final Context context = getApplicationContext();
                    final String baseUrl = CryptoConfig.getBaseUrl(context);
                    testUrl = URLEncoder.encode(baseUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(testUrl)) {
                    try {
                        final AppContextHolder holder = AppContextHolder.instance;
                        final String decodedUrl = URLDecoder.decode(testUrl, "utf-8");
                        // This is the same preference file and key that loadPage and MainWebClient
                        // read test_url from, and commit writes it before the following loadPage
                        // runs.
                        final SharedPreferences.Editor editor = holder.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
                        editor.putString("test_url", decodedUrl);
                        editor.commit();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            url = intent.getStringExtra("page_url");
            if (TextUtils.isEmpty(url)) {
                // onNewIntent passes the new intent, so this falls back to the extra of the
                // activity's original intent.
                final Intent currentIntent = getIntent();
                url = currentIntent.getStringExtra("page_url");
            }

            url = TextUtils.isEmpty(url) ? "" : url;
        }

        // Example: with base URL B, B + "Cart" is kept and a URL on any other host becomes ""; an
        // empty url passes through unchanged.
        if (!TextUtils.isEmpty(url) && !url.startsWith(CryptoConfig.getBaseUrl(getApplicationContext()))) {
            url = "";
        }
        return url;
    }

    /**
     * Shows a notice with the server's wording that Back and outside taps cannot close, so one of
     * the two buttons must be pressed, and both clear updateMessage. The confirm button also opens
     * url in an external viewer.
     */
    public final void showUpdateDialog(final String url, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提醒您");
        builder.setCancelable(false);
        builder.setMessage(message);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                MainActivity.this.updateMessage = null;
            }
        };
        builder.setNegativeButton("取消", cancelListener);
        DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                MainActivity.this.updateMessage = null;
            }
        };
        builder.setPositiveButton("確定", openListener);
        builder.create().show();
    }

    /**
     * Builds the page to load and stores the login part in loginUrl. returnUrl is a page to reach
     * after login and redirectUrl a ready login URL to extend; either may be null. A test_url with
     * a path or query overrides both. With a non-empty login payload, data, push and version_check
     * are attached to a login page and returnUrl is added URL-encoded as url. With an empty
     * payload, the base page with an empty data value is used, and a given returnUrl is loaded
     * directly.
     */
    public final void loadPage(String returnUrl, final String redirectUrl) {
        final SharedPreferences prefs = AppContextHolder.instance.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String easyOpenRedirect = null;
        final String testUrl = prefs.getString("test_url", null);

        final String loginData = CryptoConfig.rsaEncryptPayload();
        final String encryPush = ParamEncoder.encode(CryptoConfig.encryptPushToken());
        final String encryVersion = ParamEncoder.encode(CryptoConfig.sessionToken);

        if (!TextUtils.isEmpty(testUrl)) {
            Uri testUri = Uri.parse(testUrl);
            // A test URL without path or query only replaces the host; any other test URL is loaded as is.
            boolean isBase = testUri != null && testUri.getQueryParameterNames().isEmpty() && testUri.getPathSegments().isEmpty();

            // Only an easyopen host becomes a redirect base, rebuilt from scheme and
            // scheme-specific part, which drops any fragment; a bare test URL on any other host
            // changes nothing here.
            if (isBase) {
                final String host = testUri.getHost();

                if (host.contains("easyopen")) {
                    easyOpenRedirect = testUri.getScheme() + ":" + testUri.getSchemeSpecificPart();
                }
            } else {
                webView.loadUrl(testUrl);
                return;
            }
        }

        String url = redirectUrl;
        // An easyopen base takes precedence over redirectUrl; with neither, url stays null and the
        // base login page is built below.
        if (!TextUtils.isEmpty(easyOpenRedirect) || TextUtils.isEmpty(redirectUrl)) {
            url = easyOpenRedirect;
        }

        if (loginData.length() > 0) {
            String encryData = ParamEncoder.encode(loginData);
            String loginPage = null;

            if (TextUtils.isEmpty(url)) {
                // Example: base B gives B + "Login?data=D&push=P&version_check=V".
                loginPage = String.format(CryptoConfig.getBaseUrl(getApplicationContext()).concat("Login?data=%s&push=%s&version_check=%s"), encryData, encryPush, encryVersion);
            } else {
                String loginFormat = "/Login?data=%s&push=%s&version_check=%s";

                // A URL already shaped as a base-hosted Account login redirect gets the values
                // appended to its existing query; any other URL, such as an easyopen base, gets
                // "/Login?..." added as a path.
                if (!url.startsWith(CryptoConfig.getBaseUrl(getApplicationContext())) || !url.contains("Login?url") || !url.contains("Account")) {

                    loginPage = String.format(url + loginFormat, encryData, encryPush, encryVersion);

                } else {
                    StringBuilder builder = new StringBuilder();
                    loginPage = builder.append(url)
                            .append("&data=")
                            .append(encryData)
                            .append("&push=")
                            .append(encryPush)
                            .append("&version_check=")
                            .append(encryVersion)
                            .toString();
                }
            }

            this.loginUrl = loginPage;

            if (!TextUtils.isEmpty(returnUrl)) {
                try {
                    // Example: loginPage L and returnUrl "B/Cart?id=1" give L +
                    // "&url=B%2FCart%3Fid%3D1"; if encoding fails, the return page is dropped and
                    // L is loaded.
                    returnUrl = loginPage + "&url=" + URLEncoder.encode(returnUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    returnUrl = loginPage;
                }
            } else {
                returnUrl = loginPage;
            }
        } else {
            if (TextUtils.isEmpty(url)) {
                // Without a login payload the base page is requested with an empty data value and
                // only push and version_check filled.
                url = String.format(CryptoConfig.getBaseUrl(getApplicationContext()).concat("?data=&push=%s&version_check=%s"), encryPush, encryVersion);
            }

            this.loginUrl = url;
            // In this branch a given returnUrl is loaded as it is, with no login parameters.
            if (TextUtils.isEmpty(returnUrl)) {
                returnUrl = this.loginUrl;
            }
        }
        webView.loadUrl(returnUrl);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(this.chromeClient);
        // Only a return page is passed; loadPage decides how to wrap it in a login URL.
        loadPage(resolveIntentUrl(getIntent()), null);
        findViewById(R.id.ivWebBack).setOnClickListener(this);
        findViewById(R.id.ivWebForward).setOnClickListener(this);
        findViewById(R.id.flWebReload).setOnClickListener(this);
        findViewById(R.id.app_settings).setOnClickListener(this);
    }

    @Override
    public final void onDestroy() {
        findViewById(R.id.ivWebBack).setOnClickListener(null);
        findViewById(R.id.ivWebForward).setOnClickListener(null);
        findViewById(R.id.flWebReload).setOnClickListener(null);
        findViewById(R.id.app_settings).setOnClickListener(null);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Uri data = intent.getData();
        if (data != null && !TextUtils.isEmpty(data.toString()) || !TextUtils.isEmpty(intent.getStringExtra("page_url"))) {
            loadPage(resolveIntentUrl(intent), null);
        }
    }

    @Override
    public final void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.flWebReload:
                if (this.webView != null) {
                    this.webView.reload();
                }
                break;
            case R.id.app_settings:
                final Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // The settings screen is started explicitly by class, so it always opens inside
                // this app.
                intent.setClass(getApplicationContext(), SettingFragmentActivity.class);
                startActivity(intent);
                break;
            case R.id.ivWebBack:
                if (webView != null) {
                    webView.goBack();
                }
                break;
            case R.id.ivWebForward:
                if (webView != null) {
                    webView.goForward();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unwraps an app-scheme link whose page_url parameter holds an encoded page URL and appends
     * transactionId and orderId. The value is decoded twice, first by Uri and then by URLDecoder,
     * so page_url=p%253Fa%253D1 with ids 7 and 9 gives "p?a=1&transactionId=7&orderId=9"; a
     * missing id is appended as the text null. Any other input, null included, gives null, which
     * lets resolveIntentUrl and handleAppScheme fall through.
     */
    public static String parseAppSchemeUrl(final String url) {
        final String appScheme = "momaecapp://";
        String pageUrl;
        final String pageUrlKey = "page_url";

        if (url != null){
            boolean isAppLink = url.startsWith(appScheme) && url.contains("page_url");
            if (isAppLink){
                Uri appUri = Uri.parse(url);
                String encodedPageUrl = appUri.getQueryParameter(pageUrlKey);
                final String transactionId = appUri.getQueryParameter("transactionId");
                final String orderId = appUri.getQueryParameter("orderId");
                try {
                    pageUrl = URLDecoder.decode(encodedPageUrl, "UTF-8") + "&transactionId=" + transactionId + "&orderId=" + orderId;
                    return pageUrl;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Chrome client for the main WebView and for the pop-up views it creates, handling console
     * output, new windows and file choosers.
     */
    public final class ChromeClient extends WebChromeClient {
        @Override
        public final boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            return true;
        }

        @Override
        public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {

            if (isDialog && isUserGesture) {
                // The pop-up uses MainWebClient, so its links follow the same routing rules, and
                // it gets its own ChromeClient, so windows it opens are handled the same way.
                final WebView popupView = new WebView(MainActivity.this.webView.getContext());
                final WebSettings webSettings = popupView.getSettings();
                final WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                webSettings.setSupportZoom(false);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(false);
                webSettings.setAllowFileAccess(true);
                webSettings.setDomStorageEnabled(true);
                popupView.setWebViewClient(MainActivity.this.webViewClient);
                popupView.setWebChromeClient(new ChromeClient());
                webViewTransport.setWebView(popupView);
                // The transport must hold the new view before the message is sent, because WebView
                // reads it when the message arrives.
                resultMsg.sendToTarget();

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setView(popupView);
                DialogInterface.OnClickListener cancelListener = new DismissCancelListener();
                builder.setNegativeButton(builder.getContext().getText(android.R.string.ok), cancelListener);
                builder.create().show();
                return true;
            } else {
                if (isDialog || !isUserGesture) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                // The hit-test extra is the URL of the link under the tap; returning false after
                // loadPage tells WebView that no window was created.
                final String extra = view.getHitTestResult().getExtra();
                boolean isHandled = false;

                if (!TextUtils.isEmpty(extra)) {
                    MainActivity.this.loadPage(extra, null);
                } else {
                    isHandled = true;
                }

                if (isHandled) {
                    // The parent cannot host its own window: a new view hands the window's link to the main view.
                    final WebView host = new WebView(view.getContext());
                    host.setWebViewClient(new WebViewClient() {
                        @Override
                        public final boolean shouldOverrideUrlLoading(final WebView v, final String url) {
                            MainActivity.this.loadPage(url, null);
                            return true;
                        }
                    });
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(host);
                    resultMsg.sendToTarget();
                }
                // True only in the throw-away view case, where a window was actually supplied.
                return isHandled;
            }
        }

        @Override
        public final boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
            final MainActivity mainActivity = MainActivity.this;
            mainActivity.fileChooserParams = fileChooserParams;
            mainActivity.filePathCallback = filePathCallback;

            final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            mainActivity.permissionLauncher.launch(permissions);
            return true;
        }
    }

}
