/*
 * Sets up the Capacitor bridge activity's window, lays a full-screen loading overlay over the web
 * content, and replaces the bridge WebView's client. The overlay and client are set up only after
 * super.onCreate has run. The page-start and page-finish callbacks share showOverlayRunnable and
 * the main-thread handler, so the overlay appears only for loads lasting over 250 ms. SSL errors
 * are cancelled except for an untrusted-chain error on a listed host or one of its subdomains.
 */
package st.shortdrama.app;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    // Hosts known to serve an incomplete SSL cert chain
    private static final String[] SSL_INCOMPLETE_CHAIN_HOSTS = {
        "awscover.netshort.com",
        "netshort.com",
    };

    /**
     * Bound to the main looper, so delayed overlay changes run on the UI thread. Both page
     * callbacks share it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View loadingOverlay;
    /**
     * Pending show task from the latest page start, kept so that a later start or finish can
     * cancel it.
     */
    private Runnable showOverlayRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the window paint the status bar background itself
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(0xFF0A0E16); // app dark background

        super.onCreate(savedInstanceState);

        // Keep content inside the system bar insets
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // Hide ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        buildLoadingOverlay();
        hookWebViewClient();
    }

    /**
     * The overlay is added after the existing content so it draws over the WebView. It starts GONE
     * and only the page callbacks change its visibility.
     */
    private void buildLoadingOverlay() {
        FrameLayout root = findViewById(android.R.id.content);

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xFF0A0E16);
        overlay.setVisibility(View.GONE);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable()
               .setColorFilter(0xFFE50914, PorterDuff.Mode.SRC_IN);

        int size = dpToPx(48);
        FrameLayout.LayoutParams spinnerParams =
            new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        overlay.addView(spinner, spinnerParams);

        FrameLayout.LayoutParams overlayParams =
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(overlay, overlayParams);

        loadingOverlay = overlay;
    }

    private void hookWebViewClient() {
        getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cancelling any earlier pending show keeps at most one queued when navigations
                // come quickly.
                if (showOverlayRunnable != null) {
                    handler.removeCallbacks(showOverlayRunnable);
                }
                // Show spinner only after 250ms so fast loads don't flash
                showOverlayRunnable = () -> loadingOverlay.setVisibility(View.VISIBLE);
                handler.postDelayed(showOverlayRunnable, 250);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cancelling first stops a show that would otherwise fire after the page is done.
                // For example, a 100 ms load never shows the overlay.
                if (showOverlayRunnable != null) {
                    handler.removeCallbacks(showOverlayRunnable);
                }
                loadingOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                String url = error.getUrl();
                // The host is null when the URL is missing or has no host part, and that case
                // falls through to cancel.
                String urlHost = url != null ? Uri.parse(url).getHost() : null;
                for (String host : SSL_INCOMPLETE_CHAIN_HOSTS) {
                    // The suffix check needs a dot, so a.example.com matches example.com but
                    // badexample.com does not.
                    if (urlHost != null && error.getPrimaryError() == SslError.SSL_UNTRUSTED
                            && (urlHost.equalsIgnoreCase(host)
                                || urlHost.toLowerCase().endsWith("." + host))) {
                        // Only the untrusted-chain error, and only for known hosts.
                        handler.proceed();
                        return;
                    }
                }
                // Any other error type, host, or missing host rejects the load.
                handler.cancel();
            }
        });
    }

    /**
     * Multiplies by the screen density and rounds the result. For example, 48 dp at density 1.5
     * gives 72 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
