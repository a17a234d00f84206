/*
 * Gives each process of the app its own WebView data directory on Android P and later. It uses the
 * current process name as the directory suffix, found by matching this process's pid against the
 * ActivityManager's running processes.
 */
package com.ixtevia.alice.mylibrary;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

public class MainApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        try {
            String dataDirSuffix;
            // Each process needs its own WebView data directory on Android P and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dataDirSuffix = getProcessName(this);
                if (dataDirSuffix != null) {
                    // WebView requires the suffix to be set before the process's first WebView is
                    // created.
                    WebView.setDataDirectorySuffix(dataDirSuffix);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getProcessName(Context context) {
        if (context == null)
            return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        // With no pid match, onCreate sets no suffix.
        return null;
    }
}
