/*
 * Robolectric tests that start MainActivity from its launch intent and check, through the shadows
 * of its WebView and the activity, the WebView settings, the one-time shell refresh, which links
 * stay in the view, back handling, camera access for the page, restore after recreation, teardown
 * of the printer bridges and the settings shortcut. launch() and webView() are shared with
 * StarBridgeTest, so both rely on the WebView being the first child of the content view. Each test
 * starts its own activity. Launches within one test share the application's preferences and
 * permissions.
 */
package online.melvenix.nativeepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact first URL the activity must load; later checks build on it, as the reload target
     * with &native_build=9 appended and as the origin of page permission requests.
     */
    private static final String START = "https://customers.pos.example/mini?source=native-android";

    /** Starts MainActivity as the launcher does, from the manifest's launch intent. */
    static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        // Resolving the launch intent through the package manager proves the manifest's launcher
        // entry points at MainActivity; a missing launcher entry gives a null intent and the next
        // line fails.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the WebView exists and
        // its first load has been issued before any check runs.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        // The WebView must be set directly as the content view: any wrapping layout would make
        // child 0 something else and this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensThePosWebAppFullScreen() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        // Tested as one bit, since the window carries other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Only the suffix is checked because it is appended to the platform's default user agent,
        // which varies.
        assertTrue(settings.getUserAgentString().endsWith(" MELVENIX-Android/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Third-party cookie acceptance is a per-WebView setting, so it is asked for this view.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
    }

    @Test
    public void refreshesTheWebShellOnceWhenTheFirstOriginPageFinishes() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // On the first launch no revision is stored yet, so the cache must already have been
        // cleared during setup.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        client.onPageFinished(webView, "https://stock.pos.example/");
        // A page finishing on a different origin must run no script at all.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        client.onPageFinished(webView, START);
        // Finishing START runs the refresh script, whose last step replaces the location with
        // START plus native_build=9; 9 is also the revision the next line expects stored.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .endsWith("location.replace('" + START + "&native_build=9')}})()"));
        // The revision lives in the activity's private preferences under web_shell_revision; 0 is
        // only the default for a missing entry.
        assertEquals(9, activity.getPreferences(Activity.MODE_PRIVATE).getInt("web_shell_revision", 0));
        // A marker script is evaluated so the next check can show that no new script ran after it.
        webView.evaluateJavascript("page", null);
        client.onPageFinished(webView, START + "&native_build=9");
        // The reloaded URL, carrying native_build=9, must not trigger the refresh a second time.
        assertEquals("page", shadowOf(webView).getLastEvaluatedJavascript());
        // A second launch shares the preferences written above, and with revision 9 stored it must
        // not clear the cache again.
        assertFalse(shadowOf(webView(launch().get())).wasClearCacheCalled());
    }

    private static WebResourceRequest request(String url) {
        // Every call on the proxy answers with the parsed Uri, so only getUrl() is usable; a
        // method with another return type, such as isForMainFrame, would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, arguments) -> Uri.parse(url));
    }

    @Test
    public void keepsAllowedHttpsHostsAndOpensOtherLinksElsewhere() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView loads this https host itself, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://orders.venue.example/tab")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A subdomain of the start host, plain http on the start host and an unrelated host each
        // return true and go out as ACTION_VIEW with the same URL.
        for (String url : new String[]{"https://shop.customers.pos.example/", "http://customers.pos.example/", "https://maps.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // as for tel: here; the call must still return true, so the activity has to absorb that
        // failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+441234567890")));
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        // With history available, back must call goBack exactly once and leave the activity
        // running.
        shadowOf(webView).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history left, the same press finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // A full press is sent, down then up, because Activity's default key handling starts
        // tracking back on the down event and acts on the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A page's permission request that records the answer. */
    private static final class PageRequest extends PermissionRequest {
        /**
         * The resources the page asked for; granted and denied record which answer the activity
         * gave.
         */
        private final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(START); }
        @Override public String[] getResources() { return resources; }
        /**
         * The array is stored as given, so a check can see exactly which resources were passed on.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void grantsTheCameraToThePageOnlyWithThePermission() {
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // A request naming only audio capture is denied.
        PageRequest audioOnly = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView(launch().get())).getWebChromeClient().onPermissionRequest(audioOnly);
        assertTrue(audioOnly.denied);

        // Allowed, refused, and cancelled (an empty result), each on a fresh activity since
        // Android holds one permission request at a time.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            MainActivity activity = launch().get();
            PageRequest request = new PageRequest(video, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
            // Before answering the page, the activity must ask for CAMERA with request code 910.
            var asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(910, asked.requestCode);
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            // Resetting toasts makes the latest toast belong to this answer only.
            ShadowToast.reset();
            activity.onRequestPermissionsResult(910, asked.requestedPermissions, answer);
            // Identity picks out the first row, so only {GRANTED} allows; refused {DENIED} and
            // cancelled {} both deny and show the camera toast.
            boolean allowed = answer == answers[0];
            // Audio was also asked for, yet exactly one resource, video, must be granted.
            assertEquals(allowed, request.granted != null && request.granted.length == 1 && video.equals(request.granted[0]));
            assertEquals(!allowed, request.denied);
            assertEquals(allowed ? null : "Camera permission is needed to scan loyalty cards.", ShadowToast.getTextOfLatestToast());
        }

        // Once CAMERA is already held, a new request is granted straight away, without a
        // permission prompt in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest held = new PageRequest(video);
        shadowOf(webView(launch().get())).getWebChromeClient().onPermissionRequest(held);
        assertEquals(video, held.granted[0]);
    }

    @Test
    public void keepsThePageAcrossRecreation() {
        ActivityController<MainActivity> controller = launch();
        // Pushing an entry makes the tables page current before recreation.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://customers.pos.example/mini/tables");
        // recreate() destroys the activity and builds a new one from its saved state, so the new
        // WebView must restore that history instead of loading START.
        controller.recreate();
        // The shadow reports the restored history's current page as loaded; a reload would show START.
        assertEquals("https://customers.pos.example/mini/tables", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void closesCleanlyOnDestroy() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        // Plain objects are registered under both interface names, so removal is checked whichever
        // printer bridges this build created.
        webView.addJavascriptInterface(new Object(), "MelvenixAndroidStar");
        webView.addJavascriptInterface(new Object(), "MelvenixAndroidEpson");
        // The lifecycle passes through pause and stop before destroy, as the system drives it.
        controller.pause().stop().destroy();
        assertNull(shadowOf(webView).getJavascriptInterface("MelvenixAndroidStar"));
        assertNull(shadowOf(webView).getJavascriptInterface("MelvenixAndroidEpson"));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void opensTheAppSettingsPage() {
        MainActivity activity = launch().get();
        activity.openAppSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package URI carries the application id, which differs from the Java package of these
        // classes.
        assertEquals("package:online.melvenix.hospitality.mini", intent.getDataString());
    }
}
