// Stand-in for SafeDK's Logger (an ad-monitoring SDK injects the real one; it is not served):
// only the member that CustomTabsTool calls, writing to Android's log.
package com.safedk.android.utils;

/**
 * Gives CustomTabsTool's SafeDK logging call a body that writes debug lines under the SafeDK tag.
 */
public class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
