package heise.utils;

import android.webkit.JavascriptInterface;

/** The object the content pages' JavaScript calls; subclasses act on the calls. */
public class SimpleJavaScriptBridge {

    /** Called by the page when it has finished its own setup. */
    @JavascriptInterface
    public void finishedLoad() {
    }

    /** Called by the page with a code the reader wants to copy. */
    @JavascriptInterface
    public void shareCode(String code) {
    }
}
