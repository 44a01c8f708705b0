package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensMainActivityOnTheSignInForm() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Caldatix Inspect", c.getString(R.string.app_name));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        List<ResolveInfo> found = c.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(Screen.text(a).contains("Sign in with the account your company gave you."));
    }
}
