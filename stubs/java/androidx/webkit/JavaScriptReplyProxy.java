/* Stand-in for androidx.webkit (served nowhere here): the reply channel the bridge posts to. */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
