/*
 * Stand-in for androidx.webkit (served nowhere here): only the members Capacitor's bridge calls.
 * The bridge calls addWebMessageListener only when WebViewFeature reports the feature, which it never does.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;
import java.util.Set;

public class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        // Always throws; androidx.webkit registers the listener when the WebView supports it.
        throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER is not supported");
    }
}
