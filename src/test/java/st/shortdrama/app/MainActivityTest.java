/*
 * Robolectric tests that launch MainActivity, take the bridge's WebView and its WebViewClient, and
 * call that client's callbacks directly to check the start-up look, the delayed loading overlay
 * and the SSL error policy. start() runs before each test and fills the shared activity, webView
 * and client fields. overlay() and sslAnswer() then read back the view state and the handler calls
 * that those callbacks produce.
 */
package st.shortdrama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        // A device has a WebView provider; Robolectric has none, and the Bridge reads it.
        PackageInfo provider = new PackageInfo();
        provider.versionName = "120.0.0";
        // Set before buildActivity so the provider is already in place when setup creates the
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(provider);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The client comes from the shadow because the tests call its callbacks themselves instead
        // of loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    private View overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the overlay is the last child added to the content view; any view added after it
        // would be returned instead.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void launchShowsTheWebAppUnderAHiddenOverlay() {
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        assertNull(activity.getSupportActionBar());
        // The colour is compared as a full ARGB int, so the alpha must be fully opaque too.
        assertEquals(0xFF0A0E16, activity.getWindow().getStatusBarColor());
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void overlayShowsOnlyForPagesSlowerThan250ms() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        client.onPageStarted(webView, "http://localhost/a", null);
        // The main looper is paused, so at 249 ms the delayed show task has not run; the next 1 ms
        // reaches exactly 250 ms, which makes 250 itself the first delay that shows the overlay.
        looper.idleFor(Duration.ofMillis(249));
        assertEquals(View.GONE, overlay().getVisibility());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        client.onPageFinished(webView, "http://localhost/a");
        assertEquals(View.GONE, overlay().getVisibility());

        client.onPageStarted(webView, "http://localhost/b", null);
        looper.idleFor(Duration.ofMillis(100));
        client.onPageFinished(webView, "http://localhost/b");
        // Page b finished at 100 ms, so idling 10 s more proves its pending show task was removed,
        // not merely late.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, overlay().getVisibility());
    }

    private String sslAnswer(String url) {
        return sslAnswer(url, SslError.SSL_UNTRUSTED);
    }

    private String sslAnswer(String url, int error) {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate cert = new SslCertificate("to", "by", new Date(), new Date());
        client.onReceivedSslError(webView, handler, new SslError(error, cert, url));
        // Gives "proceed", "cancel", "" when neither is called or "proceedcancel" when both are,
        // so the exact equality checks also catch a double answer.
        return (shadowOf(handler).wasProceedCalled() ? "proceed" : "")
            + (shadowOf(handler).wasCancelCalled() ? "cancel" : "");
    }

    @Test
    public void sslErrorsProceedOnlyForKnownHosts() throws Exception {
        // The private static list is read by reflection so the test follows its contents; renaming
        // the field makes getDeclaredField throw NoSuchFieldException.
        Field hosts = MainActivity.class.getDeclaredField("SSL_INCOMPLETE_CHAIN_HOSTS");
        hosts.setAccessible(true);
        String[] known = (String[]) hosts.get(null);
        for (String host : known) {
            assertEquals("proceed", sslAnswer("https://" + host + "/a.jpg"));
            assertEquals("proceed", sslAnswer("https://img." + host + "/a.jpg"));
            assertEquals("proceed", sslAnswer("https://" + host.toUpperCase() + "/a.jpg"));
            // A known host with SSL_IDMISMATCH is still cancelled, so the host alone does not make
            // the client proceed.
            assertEquals("cancel", sslAnswer("https://" + host + "/a.jpg", SslError.SSL_IDMISMATCH));
        }
        // the last known host is the parent domain of the others
        assertEquals("cancel", sslAnswer("https://evil" + known[known.length - 1] + "/a.jpg"));
        assertEquals("cancel", sslAnswer("https://example.org/a.jpg"));
        // A null URL must be cancelled rather than throw.
        assertEquals("cancel", sslAnswer(null));
    }
}
