/* Stand-in for androidx.webkit (served nowhere here): a message's data, as the bridge reads it. */
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
