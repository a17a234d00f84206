/*
 * Checks under Robolectric that MainApplication hands WebView a data-directory suffix equal to
 * this process's name. Each test reads the suffix back from WebViewFactory by reflection. The
 * second test gives the ActivityManager shadow a process list and runs onCreate again. The suffix
 * must then come from the entry whose pid matches this process, and a name WebView refuses must
 * leave the earlier suffix in place without an exception.
 */
package com.ixtevia.alice.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.WebViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Reads the suffix WebView currently holds by calling WebViewFactory's static getter through
     * reflection.
     */
    private static String suffix() {
        return ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix");
    }

    /**
     * The package list is left null because neither test reads it.
     */
    private static ActivityManager.RunningAppProcessInfo process(int pid, String name) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, null);
    }

    @Test
    public void startGivesWebViewThisProcessNameAsSuffix() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

        assertEquals(application.getApplicationInfo().processName, suffix());
    }

    @Test
    public void onlyOwnProcessNamesTheSuffixAndAFailureDoesNotCrash() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();

        // The foreign pid comes first, so a lookup that took the first entry instead of matching
        // the pid would yield "other:process" and fail.
        shadowOf(manager).setProcesses(Arrays.asList(process(pid + 1, "other:process"), process(pid, "own:process")));
        application.onCreate();
        assertEquals("own:process", suffix());

        // WebView refuses a suffix with a path separator; onCreate prints that and goes on.
        shadowOf(manager).setProcesses(Arrays.asList(process(pid, "bad/name")));
        application.onCreate();
        // The suffix is still the previous one, which shows the refused name was not applied and
        // that onCreate returned normally.
        assertEquals("own:process", suffix());
    }
}
