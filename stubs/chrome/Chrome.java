/*
 * Stand-in for Chrome's Custom Tabs service (Chrome is a host program, not rebuilt here): puts a Chrome build on
 * Robolectric's device, enabled or not, whose Custom Tabs service warms up and opens sessions, declining the rest.
 */
package chrome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class Chrome extends CustomTabsService {
    /** Installs (or updates) the Chrome build of this package name, its Custom Tabs service bindable. */
    public static void install(String packageName, boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = packageName;
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = packageName;
        chrome.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(chrome);

        ComponentName service = new ComponentName(packageName, Chrome.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName), service, new Chrome().onBind(null));
    }

    /**
     * Only warmup and newSession succeed here; every other request gets a fixed refusal or null
     * whatever its arguments, whereas Chrome acts on such requests for a session it knows.
     */
    @Override
    protected boolean warmup(long flags) { return true; }
    @Override
    protected boolean newSession(CustomTabsSessionToken session) { return true; }
    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return false; }
    @Override
    protected Bundle extraCommand(String command, Bundle args) { return null; }
    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
}
