/*
 * Hosts the point-of-sale web app in a full-screen WebView, or, when the build flag asks for it,
 * hands the start address to an external browser and finishes. onCreate sets up the view, decides
 * whether a cache refresh is owed, registers back handling, configures settings and clients,
 * attaches the optional printer bridges, then loads the start page or restores saved state. The
 * WebView client keeps navigation on a fixed set of HTTPS hosts and, on the first finished origin
 * page after a revision bump, clears page caches and service workers. Camera requests from the
 * page go through Android runtime permissions, and other permission results are passed on to the
 * Star bridge.
 */
package online.melvenix.nativeepos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Base of the start address, and the prefix onPageFinished checks before it runs the cache
     * refresh.
     */
    private static final String ORIGIN = "https://customers.pos.example";

    /**
     * When the stored revision is lower than this, the WebView cache, the page's
     * caches and its service workers are cleared on the next start.
     */
    private static final int WEB_SHELL_REVISION = 9;

    private WebView webView;
    private StarBridge starBridge;
    private EpsonBridge epsonBridge;
    /**
     * Web camera request waiting for the Android permission dialog; set in onPermissionRequest and
     * cleared in onRequestPermissionsResult.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * True from onCreate until the first page from the origin finishes, while the cache refresh is
     * still owed.
     */
    private boolean refreshWebShell;
    private static final int CAMERA_PERMISSION_REQUEST = 910;
    /**
     * Matching is on the exact host, so a subdomain of a listed host fails the check and is handed
     * to another app.
     */
    private static final Set<String> ALLOWED_HOSTS = Set.of("customers.pos.example", "stock.pos.example",
            "admin.venue.example", "orders.venue.example");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this mode no WebView is created and webView stays null, which navigateBackOrFinish
        // and onDestroy check for.
        if (BuildConfig.USE_EXTERNAL_BROWSER) {
            openInWorkingBrowser();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(10, 23, 17));
        setContentView(webView);
        // Example: a stored revision of 8, or none (read as 0), is below 9, so the refresh runs.
        // The new value is written only in onPageFinished, so a start that never reaches the
        // origin retries next time.
        refreshWebShell = getPreferences(MODE_PRIVATE).getInt("web_shell_revision", 0) < WEB_SHELL_REVISION;
        if (refreshWebShell) {
            // Passing true drops the disk cache files as well as the memory cache.
            webView.clearCache(true);
        }
        registerBackHandler();
        configureWebView();
        // The bridges are added before the first loadUrl so the page sees the interface objects on
        // its first load.
        if (BuildConfig.ENABLE_STAR_PRINTING) {
            starBridge = new StarBridge(this, webView);
            webView.addJavascriptInterface(starBridge, "MelvenixAndroidStar");
        }
        if (BuildConfig.ENABLE_EPSON_PRINTING) {
            epsonBridge = new EpsonBridge(this, webView);
            webView.addJavascriptInterface(epsonBridge, "MelvenixAndroidEpson");
        }
        // A fresh start loads the start path; after the activity is recreated the saved
        // back/forward list is restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl(ORIGIN + BuildConfig.START_PATH);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }


    /**
     * Tries the browser package named below first; if it is not installed, any app that handles
     * the view intent gets the address. The activity finishes either way.
     */
    private void openInWorkingBrowser() {
        Uri uri = Uri.parse(ORIGIN + BuildConfig.START_PATH);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        finish();
    }

    private void registerBackHandler() {
        // From API 33 the dispatcher callback handles back; older versions reach the same method
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::navigateBackOrFinish);
        }
    }

    @Override
    public void onBackPressed() {
        // Compatibility path for Android versions without OnBackInvokedDispatcher.
        navigateBackOrFinish();
    }

    /**
     * Steps back through the WebView history while there is any, and closes the activity once it
     * is empty.
     */
    private void navigateBackOrFinish() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URIs are blocked, and an HTTPS page may not load HTTP resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a token to the device's default user agent rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " MELVENIX-Android/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept, third-party cookies are refused.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                // Returning false lets the WebView load the page itself. Example: an http link to
                // a listed host fails the scheme test and goes to another app.
                if ("https".equalsIgnoreCase(uri.getScheme()) && host != null && ALLOWED_HOSTS.contains(host)) {
                    return false;
                }
                // Links outside the allowed hosts open in another app. A link that no installed
                // app handles is not opened.
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag is cleared before the reload so the page loaded by location.replace
                // does not run the refresh again; the prefix test keeps pages on the other allowed
                // hosts from starting it.
                if (refreshWebShell && url != null && url.startsWith(ORIGIN)) {
                    refreshWebShell = false;
                    getPreferences(MODE_PRIVATE).edit().putInt("web_shell_revision", WEB_SHELL_REVISION).apply();
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again and the text can sit in the single-quoted
                    // JS literal. The parameter is joined with & because the start path already
                    // holds a query.
                    String target = (ORIGIN + BuildConfig.START_PATH + "&native_build=" + WEB_SHELL_REVISION)
                            .replace("\\", "\\\\").replace("'", "\\'");
                    // Deletes every Cache Storage entry and unregisters every service worker, then
                    // navigates in finally even if clearing fails; location.replace adds no
                    // history entry.
                    view.evaluateJavascript("(async()=>{try{if('caches'in window){for(const key of await caches.keys())await caches.delete(key)}if('serviceWorker'in navigator){for(const registration of await navigator.serviceWorker.getRegistrations())await registration.unregister()}}finally{location.replace('" + target + "')}})()", null);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Keeps the permission checks, the dialog and pendingWebPermission on the UI
                // thread.
                runOnUiThread(() -> {
                    boolean camera = false;
                    // camera is true when any requested resource is video capture. Only video
                    // capture is ever granted, so a request for video and audio gets video only.
                    for (String resource : request.getResources()) {
                        camera = camera || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource);
                    }
                    if (!camera) { request.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        return;
                    }
                    // Only one web request is held. The answer arrives in
                    // onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST.
                    pendingWebPermission = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only handled when a web request is waiting; any other result falls through to the Star
        // bridge.
        if (requestCode == CAMERA_PERMISSION_REQUEST && pendingWebPermission != null) {
            // Only CAMERA was requested, so the first result decides; an empty array, as when the
            // dialog is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingWebPermission.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                pendingWebPermission.deny();
                Toast.makeText(this, "Camera permission is needed to scan loyalty cards.", Toast.LENGTH_LONG).show();
            }
            pendingWebPermission = null;
            return;
        }
        // The Star bridge ignores request codes that are not its own.
        if (starBridge != null) {
            starBridge.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    void openAppSettings() {
        // Opens the system details screen for this app's package, where its permissions can be
        // changed.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the back/forward list in the bundle that onCreate restores from.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The bridges are closed before the WebView is destroyed; both interface names are removed
        // even when a bridge was never added.
        if (starBridge != null) {
            starBridge.close();
        }
        if (epsonBridge != null) {
            epsonBridge.close();
        }
        if (webView != null) {
            webView.removeJavascriptInterface("MelvenixAndroidStar");
            webView.removeJavascriptInterface("MelvenixAndroidEpson");
            webView.destroy();
        }
        super.onDestroy();
    }
}
