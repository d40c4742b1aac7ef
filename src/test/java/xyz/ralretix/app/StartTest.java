package xyz.ralretix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherStartsFullScreenBridgeWithPluginAndOwnClient() {
        MainActivity activity = start().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.getBridge().getPlugin("InstallInvite"));
        assertSame(MainActivity.class, shadowOf(activity.getBridge().getWebView()).getWebViewClient()
                .getClass().getEnclosingClass());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void everyIdOfRJavaNamesItsLinkedResource() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (java.lang.reflect.Field field : type.getFields()) {
                assertEquals(field.getName().replace('_', '.'), app.getResources()
                        .getResourceEntryName(field.getInt(null)).replace('_', '.'));
                assertEquals(type.getSimpleName(), app.getResources().getResourceTypeName(field.getInt(null)));
            }
        }
    }
}
