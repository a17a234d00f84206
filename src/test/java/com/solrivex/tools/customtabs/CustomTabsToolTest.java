/*
 * Tests CustomTabsTool's support check and OpenUrlPreferCustomTabs, whose result here is 0 when
 * nothing opens, 1 for a Custom Tab and 2 for the plain browser. A browser is registered through
 * UnityHostExample.installBrowser. A Custom Tab launch waits for the bind to the browser's service
 * or for 1.5 s, so tests idle the main looper before reading started intents. HeldBindContext
 * keeps binds unanswered, so tests can drive the timeout and late callbacks by hand. setUp clears
 * the tool's static instance and log flag so that each test starts fresh.
 */
package com.solrivex.tools.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.ixtevia.alice.mylibrary.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsToolTest {
    private static final String BROWSER = "org.example.browser";
    private static final String URL = "https://example.com/page";

    private Application application;
    private Activity activity;
    private CustomTabsTool tool;

    /** A host context whose binds are kept and never answered, and whose Custom Tabs launch can fail. */
    private static class HeldBindContext extends ContextWrapper {
        /**
         * Every connection the tool binds, in call order, so a test can answer any of them later.
         */
        final List<ServiceConnection> connections = new ArrayList<>();
        boolean launchFails;

        HeldBindContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself means a tool that switches to the application context still reaches
            // these overrides.
            return this;
        }

        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            connections.add(connection);
            // Reports the bind as started, so the tool waits for a callback that only the test can
            // deliver.
            return true;
        }

        @Override
        public void startActivity(Intent intent, Bundle options) {
            if (launchFails) {
                // Simulates a browser that cannot show the tab, to force the fallback to the plain
                // browser.
                throw new ActivityNotFoundException("no tab");
            }
            super.startActivity(intent, options);
        }
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(CustomTabsTool.class, "instance", null);
        ReflectionHelpers.setStaticField(CustomTabsTool.class, "logEnabled", false);
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tool = CustomTabsTool.GetInstance();
    }

    private Intent nextStarted() {
        // Started intents are read through the application's shadow; each call removes the intent
        // it returns.
        return shadowOf(application).getNextStartedActivity();
    }

    private static void assertCustomTab(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(BROWSER, intent.getPackage());
        assertEquals(URL, intent.getDataString());
    }

    private static void assertPlainBrowser(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // No package is set, so any browser may take the link, unlike the Custom Tab, which names
        // the browser.
        assertNull(intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(URL, intent.getDataString());
    }

    @Test
    public void setUpKeepsOneToolAndLogsOnlyWhenEnabled() {
        // GetInstance(true) returns the same tool and turns logging on.
        assertSame(tool, CustomTabsTool.GetInstance(true));
        tool.IsCustomTabsSupported(activity);
        assertFalse(ShadowLog.getLogsForTag("CustomTabsTool").isEmpty());

        ShadowLog.clear();
        tool.SetLogEnabled(false);
        tool.IsCustomTabsSupported(activity);
        assertTrue(ShadowLog.getLogsForTag("CustomTabsTool").isEmpty());
    }

    @Test
    public void supportedOnlyWithAContextAndACustomTabsBrowser() throws Exception {
        // A null context is refused. An activity with no registered Custom Tabs browser is also
        // refused.
        assertFalse(tool.IsCustomTabsSupported(null, true));
        assertFalse(tool.IsCustomTabsSupported(activity));

        UnityHostExample.installBrowser(activity, BROWSER);
        assertTrue(tool.IsCustomTabsSupported(activity));
    }

    @Test
    public void openLaunchesCustomTabsOnceTheServiceConnects() throws Exception {
        UnityHostExample.installBrowser(activity, BROWSER);

        // Returns 1 at once, but the tab starts only after the bind connects and the looper runs.
        assertEquals(1, tool.OpenUrlPreferCustomTabs(activity, URL, true));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent tab = nextStarted();
        assertCustomTab(tab);
        assertTrue(tab.getBooleanExtra("androidx.browser.customtabs.extra.INITIAL_NAVIGATION_CAN_LEAVE_BROWSER", false));
        // Exactly one launch per request.
        assertNull(nextStarted());
    }

    @Test
    public void openWithoutUsableInputOrBrowserGivesZeroOrThePlainBrowser() {
        assertEquals(0, tool.OpenUrlPreferCustomTabs(null, URL));
        assertEquals(0, tool.OpenUrlPreferCustomTabs(activity, ""));
        assertNull(nextStarted());

        // With no Custom Tabs browser the URL goes to the plain browser, giving 2.
        assertEquals(2, tool.OpenUrlPreferCustomTabs(activity, URL));
        assertPlainBrowser(nextStarted());

        // Nothing resolves the plain intent now, so the launch throws and the tool reports 0.
        shadowOf(application).checkActivities(true);
        assertEquals(0, tool.OpenUrlPreferCustomTabs(activity, URL));
    }

    @Test
    public void aFailedBindLaunchesAtOnceAndAFailedLaunchFallsBackToTheBrowser() throws Exception {
        UnityHostExample.installBrowser(activity, BROWSER);
        // The bind to this action now fails, so the tool launches the tab at once, with no idling
        // needed.
        shadowOf(application).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);

        assertEquals(1, tool.OpenUrlPreferCustomTabs(activity, URL));
        assertCustomTab(nextStarted());

        HeldBindContext host = new HeldBindContext(application);
        host.launchFails = true;
        // The bind is never answered: after 1.5 s the tab is launched directly, fails, and the browser opens.
        assertEquals(1, tool.OpenUrlPreferCustomTabs(host, URL));
        // 1499 ms is not enough; one more millisecond reaches the 1.5 s timeout exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertPlainBrowser(nextStarted());
    }

    @Test
    public void bindTimeoutLaunchesDirectlyAndALateCallbackOfAReplacedRequestDoesNothing() throws Exception {
        UnityHostExample.installBrowser(activity, BROWSER);
        HeldBindContext host = new HeldBindContext(application);
        ComponentName service = new ComponentName(BROWSER, BROWSER + ".CustomTabsService");

        assertEquals(1, tool.OpenUrlPreferCustomTabs(host, URL));
        // The second call replaces the first request while its bind is still unanswered.
        assertEquals(1, tool.OpenUrlPreferCustomTabs(host, URL));
        // Connecting the replaced request's bind launches nothing.
        host.connections.get(0).onServiceConnected(service, null);
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent tab = nextStarted();
        assertCustomTab(tab);
        // The host wraps the application rather than an Activity, so the launch carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The current request has already launched on timeout, so its late connection does not
        // launch again.
        host.connections.get(1).onServiceConnected(service, null);
        assertNull(nextStarted());
    }
}
