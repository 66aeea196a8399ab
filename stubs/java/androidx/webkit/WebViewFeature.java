/*
 * Stand-in for androidx.webkit (served nowhere here): only the members Capacitor's bridge calls.
 * Every feature reports unsupported, so the bridge takes its plain WebView path
 * (addJavascriptInterface and evaluateJavascript).
 */
package androidx.webkit;

public class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    public static boolean isFeatureSupported(String feature) {
        // Always false in this stub, unlike androidx.webkit, which asks the installed WebView.
        return false;
    }
}
