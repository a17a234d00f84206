/*
 * Drives the billing plug-in and the Custom Tabs tool the way a Unity game's scripts would, and
 * prints every answer instead of asserting. run reads the url and browser system properties and
 * can register a fake browser. It connects billing and idles the main looper for two seconds after
 * each batch of asynchronous calls so that their callbacks print. It then asks for Custom Tabs and
 * finally drains the intents the Activity started. installBrowser is public and static so that
 * CustomTabsToolTest can register the same browser.
 */
package com.ixtevia.alice.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebViewFactory;

import androidx.browser.customtabs.CustomTabsService;

import com.solrivex.googleplaybilling.GooglePlayBillingPlugin;
import com.solrivex.tools.customtabs.CustomTabsTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start: does the host's part (Android creates MainApplication, a Unity game's scripts make the
 * plug-in calls) under Robolectric. Input: -Durl=... and, optionally, -Dbrowser=package.name.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Registers an installed browser that handles http(s) links and offers the Custom Tabs service. */
    public static void installBrowser(Context context, String packageName) throws Exception {
        // The view filter, with DEFAULT and BROWSABLE categories and the http and https schemes,
        // makes the package resolve web links. The service filter on ACTION_CUSTOM_TABS_CONNECTION
        // is what makes a Custom Tabs lookup find it.
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(packageName, packageName + ".CustomTabsService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void run() throws Exception {
        // Without -Durl both link calls get "". The tests show this gives ERROR_INVALID_PARAMETERS
        // from billing and 0 from OpenUrlPreferCustomTabs.
        String url = System.getProperty("url", "");
        String browser = System.getProperty("browser", "");
        // Sends Robolectric's captured log to stdout, so the plug-in logs enabled below appear
        // between the printed answers.
        ShadowLog.stream = System.out;
        // Robolectric has already created the application and run its onCreate before the test
        // body starts, so the suffix is in place here.
        System.out.println("MainApplication set the WebView data-directory suffix: "
                + ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (!browser.isEmpty()) {
            installBrowser(activity, browser);
        }

        // The true argument turns on the plug-in's logging, as the tests show for getInstance and
        // GetInstance.
        GooglePlayBillingPlugin billing = GooglePlayBillingPlugin.getInstance(activity, true);
        billing.setExternalLinkCallback(new GooglePlayBillingPlugin.ExternalLinkCallback() {
            public void onTransactionTokenReceived(String token) { print("onTransactionTokenReceived", token); }
            public void onFailure(int code, String message) { print("onFailure", code, message); }
            public void onConnected(boolean success, String message) { print("onConnected", success, message); }
            public void onUserConsented(String linkUrl, int type) { print("onUserConsented", linkUrl, type); }
            public void onBillingCountryCodeReceived(String code) { print("onBillingCountryCodeReceived", code); }
            public void onLinkCanceled(String linkUrl, int type) { print("onLinkCanceled", linkUrl, type); }
        });
        billing.connectToGooglePlay();
        // Runs the main-looper work that becomes due within two simulated seconds, so connection
        // callbacks arrive before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("isConnected", billing.isConnected());
        print("isBillingProgramAvailable", billing.isBillingProgramAvailable());
        billing.getBillingCountryCodeAsync();
        billing.createBillingProgramReportingDetailsAsync();
        billing.launchExternalLink(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CustomTabsTool tool = CustomTabsTool.GetInstance(true);
        print("IsCustomTabsSupported", tool.IsCustomTabsSupported(activity));
        print("OpenUrlPreferCustomTabs", tool.OpenUrlPreferCustomTabs(activity, url));
        // Two seconds covers the tool's 1.5 s bind timeout, so the Custom Tab is launched even if
        // the bind is never answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getNextStartedActivity removes each intent as it returns it, so the loop ends once it
        // returns null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            print("started Intent", started.getAction(), started.getPackage(), started.getData());
        }
    }

    /**
     * Joins the label and values with single spaces; null values print as "null".
     */
    private static void print(String what, Object... values) {
        StringBuilder line = new StringBuilder(what);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
    }
}
