/*
 * A Robolectric check that the manifest declares exactly one launcher activity in the app's
 * package. The test starts that activity through its full setup and expects the app_name string
 * among the visible texts.
 */
package com.test.callpolice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void theManifestsLauncherStartsAndShowsItsLayout() throws Exception {
        // Starts the stub server, points the app at it and clears the shared state that earlier
        // tests left behind.
        TestSupport.server();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry must resolve; zero or several fail here.
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        // setup runs the activity through create, start and resume so the layout is inflated and
        // attached.
        android.app.Activity activity = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), main).setup().get();
        assertTrue(TestSupport.visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.app_name)));
    }
}
