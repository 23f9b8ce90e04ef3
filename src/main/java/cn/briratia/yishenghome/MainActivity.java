/*
 * Shows the bundled asset page index.html in a WebView with JavaScript enabled, and hands the
 * page's scripts a PrivateState object built on this activity under the name PrivateState.
 */
package cn.briratia.yishenghome;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PrivateState(this), "PrivateState");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
