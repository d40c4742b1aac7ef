/*
 * Hosts the Capacitor web app in a full-screen window and routes main-frame navigations that leave
 * the bridge host. A Play Store details link for this app's own package is handed to the Play
 * Store app, falling back to any viewer and then to a toast; any other off-host main-frame URL
 * opens in a Custom Tab. At creation the activity binds to the Custom Tabs service of the first
 * enabled Chrome channel, so tabs can use a warmed-up session, and it unbinds on destroy only when
 * binding succeeded. Until that connection arrives, tabs are built without a session.
 */
package xyz.ralretix.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Checked in this order by installedChrome, and the first enabled package wins, so stable is
     * preferred over beta, dev and canary.
     */
    private static final String[] CHROME = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary",
    };

    /**
     * True only when bindCustomTabsService reported success, so onDestroy unbinds only a
     * connection that was actually made.
     */
    private boolean tabsBound;
    /**
     * Set asynchronously by the connection; it is null before connecting or after a disconnect,
     * and then openSecureTab builds an intent without a session.
     */
    private CustomTabsSession tabs;

    private final CustomTabsServiceConnection tabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            client.warmup(0);
            tabs = client.newSession(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            tabs = null;
        }
    };

    @Override
    public void onCreate(Bundle state) {
        // Capacitor plugins are registered before super.onCreate sets up the bridge that loads
        // them.
        registerPlugin(InstallInvitePlugin.class);
        super.onCreate(state);
        goFullScreen();

        String browser = installedChrome();
        if (browser != null) {
            try {
                tabsBound = CustomTabsClient.bindCustomTabsService(
                        this,
                        browser,
                        tabsConnection
                );
            } catch (RuntimeException ignored) {
            }
        }

        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (request.isForMainFrame()
                        && "https".equals(url.getScheme())
                        && "play.google.com".equals(url.getHost())
                        && "/store/apps/details".equals(url.getPath())
                        && getPackageName().equals(url.getQueryParameter("id"))) {
                    openPlayStore(url);
                    return true;
                }
                // Subframe loads and pages on the bridge host stay in the WebView and go through
                // the bridge's own handling.
                if (!bridge.getHost().equals(url.getHost()) && request.isForMainFrame()) {
                    openSecureTab(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (tabsBound) {
            try {
                unbindService(tabsConnection);
            } catch (RuntimeException ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplied whenever focus returns, so bars that a swipe or a returning Custom Tab brought
        // back are hidden again.
        if (focused) {
            goFullScreen();
        }
    }

    private void goFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Cutout mode exists from API 28; short-edges lets content draw into the display cutout
        // area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }

    private void openSecureTab(Uri url) {
        CustomTabsIntent.Builder builder = tabs == null
                ? new CustomTabsIntent.Builder()
                : new CustomTabsIntent.Builder(tabs);
        builder.setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFF0D0B0A)
                        .setNavigationBarColor(0xFF0D0B0A)
                        .build()
        )
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .setExitAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out);
        CustomTabsIntent custom = builder.build();
        // Pinning the package opens the tab in the same Chrome channel that was bound; when none
        // is found, the system chooses the handling browser.
        String browser = installedChrome();
        if (browser != null) {
            custom.intent.setPackage(browser);
        }
        custom.launchUrl(this, url);
    }

    private void openPlayStore(Uri url) {
        try {
            // Tries the Play Store app first, then any app that handles the URL, and shows only a
            // toast if neither exists.
            startActivity(new Intent(Intent.ACTION_VIEW, url).setPackage("com.android.vending"));
            return;
        } catch (ActivityNotFoundException ignored) {
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "Google Play could not be opened on this device.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String installedChrome() {
        PackageManager packages = getPackageManager();
        for (String browser : CHROME) {
            try {
                // Disabled packages are skipped, and a missing package throws
                // NameNotFoundException, so both fall through to the next name.
                if (packages.getApplicationInfo(browser, 0).enabled) {
                    return browser;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}
