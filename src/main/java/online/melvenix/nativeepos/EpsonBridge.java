package online.melvenix.nativeepos;

import android.webkit.WebView;

/**
 * Registered as the JS interface MelvenixAndroidEpson in builds with ENABLE_EPSON_PRINTING.
 * It offers the page no methods yet, so it holds nothing that close() must release.
 */
final class EpsonBridge {
    EpsonBridge(MainActivity activity, WebView webView) {
    }

    void close() {
    }
}
