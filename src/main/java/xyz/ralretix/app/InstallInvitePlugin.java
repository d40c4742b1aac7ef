/*
 * Exposes a Capacitor method that gives the web layer the Play install referrer string and
 * install-begin time. It reads them from the Play referrer service once and caches them in private
 * shared preferences, so later calls answer from the cache without connecting. On a first call,
 * three outcomes race: the service callback, a disconnect or startup failure, and a 3-second
 * main-looper timeout. resolveOnce lets only the first of them resolve the call and close the
 * client.
 */
package xyz.ralretix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "InstallInvite")
public class InstallInvitePlugin extends Plugin {
    @PluginMethod
    public void getReferrer(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(
                "ralretix.install-invite",
                Context.MODE_PRIVATE
        );

        // The read flag is only ever written together with the referrer and timestamp, so a cache
        // hit has both values; a failed or rejected read leaves it unset and the next call asks
        // the service again.
        if (preferences.getBoolean("read", false)) {
            call.resolve(details(
                    preferences.getString("referrer", ""),
                    preferences.getLong("installed", 0)
            ));
            return;
        }

        InstallReferrerClient client = InstallReferrerClient.newBuilder(getContext()).build();
        // Shared by the timeout, both listener callbacks and the catch block so the call is
        // resolved exactly once.
        AtomicBoolean done = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        // Resolve with an empty result if the referrer service does not answer in time.
        Runnable timeout = () -> resolveOnce(call, client, done, handler, null, new JSObject());
        handler.postDelayed(timeout, 3000);

        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int code) {
                    JSObject result = new JSObject();

                    // If the timeout already won, the referrer query is skipped and resolveOnce
                    // below returns at once.
                    if (code == InstallReferrerClient.InstallReferrerResponse.OK && !done.get()) {
                        try {
                            ReferrerDetails referrer = client.getInstallReferrer();
                            String value = referrer.getInstallReferrer();
                            long installed = referrer.getInstallBeginTimestampSeconds();

                            // Null referrers or ones over 2048 characters are neither cached nor
                            // returned; for example a 3000-character value resolves the call with
                            // an empty object.
                            if (value != null && value.length() <= 2048) {
                                preferences.edit()
                                        .putBoolean("read", true)
                                        .putString("referrer", value)
                                        .putLong("installed", installed)
                                        .apply();
                                result = details(value, installed);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    resolveOnce(call, client, done, handler, timeout, result);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    resolveOnce(call, client, done, handler, timeout, new JSObject());
                }
            });
        } catch (RuntimeException exception) {
            resolveOnce(call, client, done, handler, timeout, new JSObject());
        }
    }

    private JSObject details(String referrer, long installedAtSeconds) {
        JSObject result = new JSObject();
        result.put("referrer", referrer);
        result.put("installedAtSeconds", installedAtSeconds);
        return result;
    }

    /**
     * compareAndSet lets only the first caller through. It cancels the pending timeout (null when
     * the timeout is itself the caller), ends the connection ignoring runtime failures, then
     * resolves with the given result.
     */
    private void resolveOnce(
            PluginCall call,
            InstallReferrerClient client,
            AtomicBoolean done,
            Handler handler,
            Runnable timeout,
            JSObject result
    ) {
        if (!done.compareAndSet(false, true)) {
            return;
        }

        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        try {
            client.endConnection();
        } catch (RuntimeException ignored) {
        }
        call.resolve(result);
    }
}
