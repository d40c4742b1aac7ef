/*
 * Runs MainActivity under Robolectric as the launcher would start it, checking window setup, how
 * links are routed to the Play Store or Custom Tabs, binding to a Chrome Custom Tabs service, and
 * the InstallInvite referrer plugin. setUpDevice reports a WebView package before every test, and
 * launch stores the newest activity in a field that load, call and answer all read. The Chrome and
 * PlayStore helpers put those packages on the simulated device only in the tests that need them.
 * Referrer tests post a message into Capacitor's bridge, wait for its worker thread, then idle the
 * main looper and read the JavaScript evaluated in the WebView.
 */
package xyz.ralretix.app;

import static android.view.WindowManager.LayoutParams.*;
import static androidx.browser.customtabs.CustomTabsIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsService;
import androidx.lifecycle.Lifecycle;

import chrome.Chrome;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import play.PlayStore;

/** The app as the launcher starts it on a simulated device that has a WebView package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {
    /**
     * The app's own listing; the link tests change one part of it at a time to show that only this
     * exact URL counts as the store link.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=xyz.ralretix.app";
    private Application app;
    private MainActivity activity;

    @Before
    public void setUpDevice() {
        // Runs before every test, so each launch sees a device that reports this WebView package
        // as current.
        app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Starting from the package's launch intent tests the manifest's launcher entry; setup()
     * drives the activity to resumed. Each call replaces the activity field, and earlier
     * controllers stay alive unless the test destroys them.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        return controller;
    }

    @Test
    public void launcherStartsFullScreenBridgeWithPluginAndOwnClient() {
        launch();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.getBridge().getPlugin("InstallInvite"));
        // The client's class must be declared inside MainActivity, so a client supplied by
        // Capacitor itself would fail this check.
        assertSame(MainActivity.class, shadowOf(activity.getBridge().getWebView()).getWebViewClient()
                .getClass().getEnclosingClass());
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
    }

    /** Asks MainActivity's WebViewClient whether it takes over a navigation; returns what it started. */
    private Intent load(String url, boolean mainFrame, boolean overridden) {
        WebView webView = activity.getBridge().getWebView();
        // The proxy returns the URL for getUrl and the mainFrame Boolean for every other method,
        // so isForMainFrame reports mainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        assertEquals(overridden, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        // Started activities are consumed from a queue, so null means this navigation started
        // nothing, not even when an earlier call did.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String boundPackage() {
        // Consumes the next queued service intent, so each launch's bind is read once, in order.
        Intent bound = shadowOf(app).getNextStartedService();
        return bound == null ? null : bound.getPackage();
    }

    @Test
    public void startBindsTheFirstEnabledChrome() {
        launch();
        assertNull(boundPackage());
        // Beta enabled and stable disabled: the second launch binds beta; once stable is enabled
        // as well, the third launch binds stable.
        Chrome.install("com.chrome.beta", true);
        Chrome.install("com.android.chrome", false);
        launch();
        assertEquals("com.chrome.beta", boundPackage());
        Chrome.install("com.android.chrome", true);
        launch();
        assertEquals("com.android.chrome", boundPackage());
    }

    @Test
    public void ownStoreLinkOpensPlayStoreElseAnyAppElseToast() {
        launch();
        Intent store = load(STORE, true, true);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(STORE, store.getDataString());

        // From here startActivity fails when no activity resolves, and the Play Store package was
        // never installed, so the pinned intent fails and only the toast is shown.
        shadowOf(app).checkActivities(true);
        assertNull(load(STORE, true, true));
        assertEquals("Google Play could not be opened on this device.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // An empty ResolveInfo is enough to make the unpinned view intent resolve, so the fallback
        // opens the link in any app.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        Intent any = load(STORE, true, true);
        assertNull(any.getPackage());
        assertEquals(STORE, any.getDataString());
    }

    @Test
    public void otherLinksOpenCustomTabsUnpinnedWithoutChrome() {
        launch();
        // The four variants add a character, use http, change the path and drop "play." from the
        // host; each must open as an ordinary Custom Tab, unpinned because no Chrome is installed.
        for (String url : new String[] {STORE + "x", STORE.replace("https", "http"),
                STORE.replace("details", "dev"), STORE.replace("play.", "")}) {
            Intent tab = load(url, true, true);
            assertTrue(tab.hasExtra(EXTRA_SESSION));
            assertNull(tab.getPackage());
        }
        // The exact store URL is not treated as the store link when it loads in a subframe.
        assertNull(load(STORE, false, true).getPackage());
    }

    @Test
    public void outsideLinkOpensStyledCustomTabPinnedToChromeWithSession() {
        Chrome.install("com.android.chrome", true);
        launch();
        // Idling lets the Chrome binding connect and the session be created before the link loads,
        // so the tab carries a real session binder rather than an empty session extra.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = load("https://example.org/page", true, true);
        assertEquals("https://example.org/page", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        assertNotNull(tab.getExtras().getBinder(EXTRA_SESSION));
        assertEquals(0xFF0D0B0A, tab.getIntExtra(EXTRA_TOOLBAR_COLOR, 0));
        assertEquals(0xFF0D0B0A, tab.getIntExtra(EXTRA_NAVIGATION_BAR_COLOR, 0));
        assertEquals(SHOW_PAGE_TITLE, tab.getIntExtra(EXTRA_TITLE_VISIBILITY_STATE, 0));
        assertTrue(tab.getBooleanExtra(EXTRA_ENABLE_URLBAR_HIDING, false));
        assertEquals(SHARE_STATE_OFF, tab.getIntExtra(EXTRA_SHARE_STATE, -1));

        // Localhost pages stay in the WebView: not overridden, nothing started.
        assertNull(load("https://localhost/page", true, false));
        // A subframe going outside is overridden, but what it starts carries no session extra, so
        // it is not this Custom Tab.
        assertFalse(load("https://example.org/frame", false, true).hasExtra(EXTRA_SESSION));
    }

    @Test
    public void regainedFocusAppliesFullScreenAgain() {
        launch();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // params is the live attributes object, so the assertions below read the window's current
        // cutout mode.
        params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(params);
        activity.onWindowFocusChanged(false);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, params.layoutInDisplayCutoutMode);
        // Losing focus leaves the default mode; only regaining focus sets short edges again.
        activity.onWindowFocusChanged(true);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
    }

    @Test
    public void closeUnbindsTheTabsServiceOnlyWhenBound() {
        Chrome.install("com.android.chrome", true);
        launch().destroy();
        // Unbound connections accumulate over the test, so the second check still expecting 1
        // shows that the unbindable round adds no unbind.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        launch().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Calls InstallInvite.getReferrer as a page does and waits until it has run on Capacitor's thread. */
    private void call() throws InterruptedException {
        // Launching only once lets repeated calls share one bridge, and with it the plugin's
        // cache.
        if (activity == null) {
            launch();
        }
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"InstallInvite\","
                        + "\"methodName\":\"getReferrer\",\"options\":{}}");
        // A task queued on Capacitor's worker after the message runs only once the plugin call has
        // been dispatched, so the latch waits for getReferrer.
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        ran.await();
    }

    /** The data of the answer that reached the page. */
    private JSONObject answer() throws Exception {
        // The answer is posted to the main looper, so it is idled first. The script has the form
        // window.Capacitor.fromNative({...}); cutting the prefix and the last character leaves the
        // JSON, whose data field is what the plugin resolved.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1))
                .getJSONObject("data");
    }

    private JSONObject getReferrer() throws Exception {
        call();
        return answer();
    }

    /** An empty answer, and no other one, even after the timeout's 3000 ms. */
    private void assertOneEmptyAnswer() throws Exception {
        assertEquals("{}", answer().toString());
        // A marker script that stays the latest evaluation after 3000 ms shows that no later
        // answer, such as one from the timeout, reached the page.
        activity.getBridge().getWebView().evaluateJavascript("seen", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("seen", shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void firstReferrerCallAsksPlayAndLaterCallsAnswerFromCache() throws Exception {
        PlayStore.install("utm_source=invite&code=A1", 1_700_000_000L);
        JSONObject first = getReferrer();
        assertEquals("utm_source=invite&code=A1", first.getString("referrer"));
        assertEquals(1_700_000_000L, first.getLong("installedAtSeconds"));

        // Play now holds different values, yet the answer is unchanged, so the cached result is
        // served.
        PlayStore.install("utm_source=other", 5);
        assertEquals(first.toString(), getReferrer().toString());
    }

    @Test
    public void referrerOverLimitAnswersEmptyAndIsNotCached() throws Exception {
        // A 2049-character referrer is refused. Because it was not cached, the next call asks Play
        // again and gets timestamp 2 with 2048 characters.
        PlayStore.install("x".repeat(2049), 1);
        assertEquals("{}", getReferrer().toString());

        PlayStore.install("x".repeat(2048), 2);
        assertEquals(2, getReferrer().getLong("installedAtSeconds"));
    }

    @Test
    public void noPlayStoreOrReferrerDisconnectAnswersEmptyOnce() throws Exception {
        // No Play Store is installed here, so the call must still answer, with empty data.
        call();
        assertOneEmptyAnswer();

        PlayStore.install("utm_source=invite", 1);
        call();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Disconnecting the newest bound connection stands for the referrer service dropping
        // mid-call.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        assertOneEmptyAnswer();
    }

    @Test
    @Config(application = Failing.class)
    public void failingReferrerConnectionAnswersEmptyOnce() throws Exception {
        PlayStore.install("utm_source=invite", 1);
        call();
        assertOneEmptyAnswer();
    }

    @Test
    @Config(application = Silent.class)
    public void noReferrerWithin3000msAnswersEmptyOnce() throws Exception {
        PlayStore.install("utm_source=invite", 1);
        call();
        // Silent never connects, so only the 3000 ms timeout can answer; assertOneEmptyAnswer then
        // waits another 3000 ms for a duplicate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertOneEmptyAnswer();
    }

    public static class Failing extends Application {
        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            throw new IllegalStateException("binding failed");
        }
    }

    /** Its bound services never connect. */
    public static class Silent extends Application {
        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Reports success without ever calling the connection back, which leaves the caller
            // waiting.
            return true;
        }
    }

    /** Robolectric has no WebView provider, so the platform's controller would throw. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller whose settings are null and which drops any
            // client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
