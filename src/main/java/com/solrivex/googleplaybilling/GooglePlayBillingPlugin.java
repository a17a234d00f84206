/*
 * Keeps one Play Billing client in a process-wide singleton so an app can check whether it may use
 * the external content link billing program, get an external transaction token, read the billing
 * country code and show the external link screen. Callers get the instance, register an
 * ExternalLinkCallback, call connectToGooglePlay and wait for onConnected before making other
 * requests. Each request method checks its preconditions and reports only through the callback,
 * never through return values. Two flags, one for the connection and one for program availability,
 * are shared state set by library listeners: a successful connection starts the availability
 * query, and a disconnect clears both. Failures reach onFailure as one of the negative ERROR_
 * codes, except for the country code query, which reports an empty string.
 */
package com.solrivex.googleplaybilling;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;

/**
 * The constructor is private, so getInstance is the only way to get an object, and the static
 * instance keeps its single BillingClient across later getInstance calls.
 */
public class GooglePlayBillingPlugin {
    private static final String TAG = "GooglePlayBillingPlugin";

    /**
     * The ERROR_ codes belong to this class and reach callers only through onFailure. When the
     * library returned a response code, that code appears only in the message text.
     */
    public static final int ERROR_BILLING_REQUEST = -1;

    public static final int ERROR_SDK_VERSION = -2;

    public static final int ERROR_NOT_CONNECTED = -3;

    public static final int ERROR_PROGRAM_NOT_AVAILABLE = -4;

    public static final int ERROR_INVALID_PARAMETERS = -5;

    public static final int ERROR_LINK_LAUNCH_FAILED = -6;

    /**
     * The LINK_TYPE_ and LAUNCH_MODE_ constants copy the library's values so callers can pass them
     * to launchExternalLink. getLinkTypeName and getLaunchModeName turn them back into names for
     * the logs.
     */
    public static final int LINK_TYPE_Unspecified = LaunchExternalLinkParams.LinkType.LINK_TYPE_UNSPECIFIED;

    public static final int LINK_TYPE_ToDigitalContentOffer = LaunchExternalLinkParams.LinkType.LINK_TO_DIGITAL_CONTENT_OFFER;

    public static final int LINK_TYPE_ToAppDownload = LaunchExternalLinkParams.LinkType.LINK_TO_APP_DOWNLOAD;

    public static final int LAUNCH_MODE_Unspecified = LaunchExternalLinkParams.LaunchMode.LAUNCH_MODE_UNSPECIFIED;

    public static final int LAUNCH_MODE_InExternalBrowserOrApp =
            LaunchExternalLinkParams.LaunchMode.LAUNCH_IN_EXTERNAL_BROWSER_OR_APP;

    public static final int LAUNCH_MODE_CallerWillLaunchLink = LaunchExternalLinkParams.LaunchMode.CALLER_WILL_LAUNCH_LINK;

    /**
     * Used as the context when the client is built and as the host for the external link screen.
     * getInstance may replace it later, but the client keeps the Activity it was built with.
     */
    private Activity activity;
    private BillingClient billingClient;
    private static GooglePlayBillingPlugin instance;
    private ExternalLinkCallback callback;
    /**
     * Set only by the connection listener. True means the last setup finished with OK and no
     * disconnect has been reported since then.
     */
    private boolean isConnected = false;
    /**
     * Written by the availability listener and read by the request methods. It stays false until
     * the availability query answers, so a request made right after onConnected can still fail
     * with ERROR_PROGRAM_NOT_AVAILABLE.
     */
    private volatile boolean hasBillingProgramAvailable = false;
    /**
     * Static so getInstance(activity, enableLog) can set it before the constructor runs, which
     * lets the log line in initBillingClient follow the flag; it applies to the whole class.
     */
    private static boolean logEnabled;

    /**
     * Results come back only through these methods, and every report first checks for a null
     * callback. Register a callback before connectToGooglePlay, or the connection result is lost.
     */
    public interface ExternalLinkCallback {
        void onTransactionTokenReceived(String externalTransactionToken);
        void onFailure(int errorCode, String errorMessage);
        void onConnected(boolean success, String errorMessage);
        void onUserConsented(String linkUrl, int linkType);
        void onBillingCountryCodeReceived(String countryCode);

        /** 用户未继续外链跳转，已取消 */
        void onLinkCanceled(String linkUrl, int linkType);
    }

    /**
     * The Activity is stored before initBillingClient runs because the builder uses it as the
     * client's context.
     */
    private GooglePlayBillingPlugin(Activity activity) {
        this.activity = activity;
        initBillingClient();
    }

    /**
     * The BillingClient is built on the first call only. A later call with an Activity replaces
     * the kept one, so launchExternalLink uses the Activity that is alive now, for example after
     * a recreation; a null argument keeps the previous Activity.
     */
    public static GooglePlayBillingPlugin getInstance(Activity activity) {
        if (instance == null) {
            instance = new GooglePlayBillingPlugin(activity);
        } else if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Sets the static log flag before calling getInstance, so the first construction already logs,
     * or stays quiet, as requested.
     */
    public static GooglePlayBillingPlugin getInstance(Activity activity, boolean enableLog) {
        logEnabled = enableLog;
        return getInstance(activity);
    }

    /**
     * Changes the shared static flag, so it turns logging on or off for the whole class, not just
     * for this object.
     */
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Shadows android.util.Log inside this class, so every Log call here passes through the
     * logEnabled gate. When logging is off, the message strings are still built, but nothing is
     * written and 0 is returned.
     */
    private static final class Log {
        private static int d(String tag, String msg) {
            return logEnabled ? android.util.Log.d(tag, msg) : 0;
        }

        private static int w(String tag, String msg) {
            return logEnabled ? android.util.Log.w(tag, msg) : 0;
        }

        private static int e(String tag, String msg) {
            return logEnabled ? android.util.Log.e(tag, msg) : 0;
        }

        private static int e(String tag, String msg, Throwable tr) {
            return logEnabled ? android.util.Log.e(tag, msg, tr) : 0;
        }
    }

    /**
     * Replaces any earlier callback. Passing null silences all results, because each report is
     * skipped when the callback is null.
     */
    public void setExternalLinkCallback(ExternalLinkCallback callback) {
        this.callback = callback;
    }

    /**
     * The program enabled here, EXTERNAL_CONTENT_LINK (1), must stay the same as the one used in
     * the availability check, the reporting params and the link params.
     */
    private void initBillingClient() {
        // Runs once, from the constructor. The client is only built here; connectToGooglePlay is
        // what starts the connection.
        Log.d(TAG, "初始化BillingClient...");

        // 构建BillingClient实例，计费程序类型固定为1
        billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {
                    // 不处理购买更新
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .enableBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                .build();
    }

    public void connectToGooglePlay() {
        Log.d(TAG, "开始连接Google Play Billing服务...");

        // Only a finished, successful connection skips the connect step. While a first
        // startConnection is still waiting, isConnected is false, so another call starts another
        // connection attempt.
        if (!isConnected) {
            // BillingClientStateListener：接收BillingClient连接状态变化的回调
            billingClient.startConnection(new BillingClientStateListener() {
                // 连接尝试完成时被调用（无论成功或失败）
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "连接结果: ResponseCode=" + billingResult.getResponseCode() +
                            ", DebugMessage=" + billingResult.getDebugMessage());

                    // 检查连接是否成功
                    isConnected = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                    // The availability query is asynchronous and runs on its own listener.
                    // onConnected(true) is sent without waiting for it, so
                    // isBillingProgramAvailable may still be false when onConnected arrives.
                    if (isConnected) {
                        Log.d(TAG, "✅ 成功连接到Google Play Billing服务");
                        GetBillingProgramAvailableAsync();
                        if (callback != null) {
                            callback.onConnected(true, "连接成功");
                        }
                    } else {
                        // The failure message passes the library's response code and debug text on
                        // to the caller through onConnected(false, ...).
                        String errorMsg = "❌ 连接失败: ResponseCode=" + billingResult.getResponseCode() +
                                ", DebugMessage=" + billingResult.getDebugMessage();
                        Log.e(TAG, errorMsg);
                        if (callback != null) {
                            callback.onConnected(false, errorMsg);
                        }
                    }
                }

                // 服务连接断开时被调用
                @Override
                public void onBillingServiceDisconnected() {
                    // Both flags are cleared, and nothing here reconnects or notifies the
                    // callback. The caller must call connectToGooglePlay again, which also reruns
                    // the availability query.
                    isConnected = false;
                    hasBillingProgramAvailable = false;
                    Log.w(TAG, "⚠️ Billing服务已断开连接");
                }
            });
        } else {
            // Already connected: no new connection or availability query is started, but
            // onConnected(true) is still sent so callers can handle both cases the same way.
            Log.d(TAG, "ℹ️ 已经连接到Google Play Billing服务");
            if (callback != null) {
                callback.onConnected(true, "已经连接");
            }
        }
    }

    /**
     * 检查是否已连接
     * @return 连接状态
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * 检查计费程序是否可用（为true时外部内容购买能力已获准可使用）
     * @return 计费程序可用性（true=已获准可使用，false=不可用）
     */
    public boolean isBillingProgramAvailable() {
        // Both flags are required, so a stale availability result never counts on its own without
        // a live connection.
        return isConnected && hasBillingProgramAvailable;
    }

    /**
     * 创建计费程序报告详情并获取外部交易令牌
     */
    public void createBillingProgramReportingDetailsAsync() {
        // The checks run in this order: connection, then Android 9 (API 28) or newer, then program
        // availability. The first failing check decides the error; for example, a disconnected
        // device on API 26 gets ERROR_NOT_CONNECTED, not ERROR_SDK_VERSION.
        Log.d(TAG, "创建BillingProgramReportingDetails请求...");

        // 检查是否连接
        if (!isConnected) {
            handleError(ERROR_NOT_CONNECTED, "未连接到Billing服务，请先调用connectToGooglePlay()");
            return;
        }

        // 检查SDK版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            handleError(ERROR_SDK_VERSION, "SDK版本小于28，需要Android 9.0或更高版本");
            return;
        }

        // 检查计费程序是否可用
        if (!isBillingProgramAvailable()) {
            handleError(ERROR_PROGRAM_NOT_AVAILABLE, "计费程序不可用，无法创建报告详情");
            return;
        }

        // Exceptions thrown while building the params or starting the request become
        // ERROR_BILLING_REQUEST. The listener runs later, so this catch does not cover code inside
        // it.
        try {
            // 构建参数
            BillingProgramReportingDetailsParams params =
                    BillingProgramReportingDetailsParams.newBuilder()
                            .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                            .build();

            // 接收createBillingProgramReportingDetailsAsync()的异步结果回调
            BillingProgramReportingDetailsListener listener = new BillingProgramReportingDetailsListener() {
                @Override
                public void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult,
                                                                           BillingProgramReportingDetails reportingDetails) {
                    Log.d(TAG, "请求结果: ResponseCode=" + billingResult.getResponseCode() +
                            ", DebugMessage=" + billingResult.getDebugMessage());

                    // Any non-OK result becomes ERROR_BILLING_REQUEST; the library's own response
                    // code survives only in the message text.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // 请求失败时通过onFailure返回错误
                        handleError(ERROR_BILLING_REQUEST, "获取交易令牌失败: " + billingResult.getDebugMessage() +
                                ", 错误码:" + billingResult.getResponseCode());
                        return;
                    }

                    // An OK result with no details or an empty token is also a failure, so
                    // onTransactionTokenReceived only ever receives a non-empty token.
                    if (reportingDetails == null || reportingDetails.getExternalTransactionToken() == null
                            || reportingDetails.getExternalTransactionToken().isEmpty()) {
                        handleError(ERROR_BILLING_REQUEST, "获取交易令牌失败: 返回的令牌为空");
                        return;
                    }

                    String externalTransactionToken = reportingDetails.getExternalTransactionToken();
                    Log.d(TAG, "✅ 成功获取交易令牌: " + externalTransactionToken);

                    if (callback != null) {
                        callback.onTransactionTokenReceived(externalTransactionToken);
                    }
                }
            };

            // 执行请求（异步操作，结果通过listener返回）
            Log.d(TAG, "发送createBillingProgramReportingDetailsAsync请求...");
            billingClient.createBillingProgramReportingDetailsAsync(params, listener);

        } catch (Exception e) {
            String errorMsg = "请求发生异常: " + e.getMessage();
            Log.e(TAG, "❌ " + errorMsg, e);
            handleError(ERROR_BILLING_REQUEST, errorMsg);
        }
    }

    /**
     * 获取Billing国家/地区代码
     * 异步查询，结果通过ExternalLinkCallback.onBillingCountryCodeReceived回调返回
     * 获取失败时返回空字符串
     */
    public void getBillingCountryCodeAsync() {
        // Unlike the other requests, this one never calls onFailure. Being disconnected, a non-OK
        // result, an exception and a null country code all report an empty string, so callers must
        // read an empty string as "country unknown".
        Log.d(TAG, "获取Billing国家/地区代码...");

        // 检查是否连接
        if (!isConnected) {
            Log.w(TAG, "获取Billing国家/地区代码失败：未连接到Billing服务");
            // 未连接时返回空字符串
            if (callback != null) {
                callback.onBillingCountryCodeReceived("");
            }
            return;
        }

        try {
            GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();

            // 接收getBillingConfigAsync()的异步结果回调
            BillingConfigResponseListener listener = new BillingConfigResponseListener() {
                @Override
                public void onBillingConfigResponse(BillingResult billingResult,
                                                    BillingConfig billingConfig) {
                    Log.d(TAG, "BillingConfig结果: ResponseCode=" + billingResult.getResponseCode() +
                            ", DebugMessage=" + billingResult.getDebugMessage());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Only the OK branch reads billingConfig. A null country code is replaced
                        // with an empty string before it reaches the callback.
                        String countryCode = billingConfig.getCountryCode();
                        Log.d(TAG, "✅ Billing国家/地区代码: " + countryCode);

                        if (callback != null) {
                            callback.onBillingCountryCodeReceived(countryCode != null ? countryCode : "");
                        }
                    } else {
                        Log.w(TAG, "获取Billing国家/地区代码失败: ResponseCode=" +
                                billingResult.getResponseCode() +
                                ", DebugMessage=" + billingResult.getDebugMessage());
                        // 查询失败时返回空字符串
                        if (callback != null) {
                            callback.onBillingCountryCodeReceived("");
                        }
                    }
                }
            };

            // 执行请求（异步操作，结果通过listener返回）
            billingClient.getBillingConfigAsync(params, listener);

        } catch (Exception e) {
            Log.e(TAG, "❌ 获取Billing国家/地区代码异常: " + e.getMessage(), e);
            // 发生异常时返回空字符串
            if (callback != null) {
                callback.onBillingCountryCodeReceived("");
            }
        }
    }

    /**
     * 启动外部链接信息屏幕
     * @param linkUrl 要打开的链接URL（必需，不能为空）
     * @param linkType 链接类型
     *                 - LINK_TYPE_Unspecified (0): 未指定类型
     *                 - LINK_TYPE_ToDigitalContentOffer (1): 数字/数字内容购买页面
     *                 - LINK_TYPE_ToAppDownload (2): 游戏/应用下载页面
     * @param launchMode 启动模式
     *                   - LAUNCH_MODE_Unspecified (0): 未指定模式
     *                   - LAUNCH_MODE_InExternalBrowserOrApp (1): 在外部浏览器或应用中打开
     *                   - LAUNCH_MODE_CallerWillLaunchLink (2): 调用者将自行打开链接
     * @param externalTransactionToken 外部交易令牌，仅在日志中标明是否提供
     */
    public void launchExternalLink(String linkUrl, int linkType, int launchMode, String externalTransactionToken) {
        // Only whether a token was given is logged. The token is not put into the params, so
        // passing one changes nothing except this log line.
        Log.d(TAG, "启动外部链接: URL=" + linkUrl +
                ", 类型=" + getLinkTypeName(linkType) +
                ", 模式=" + getLaunchModeName(launchMode) +
                ", Token=" + (externalTransactionToken != null ? "已提供" : "未提供"));

        // 检查URL是否为空
        if (linkUrl == null || linkUrl.isEmpty()) {
            // The URL is checked before the connection, so an empty or null URL always gives
            // ERROR_INVALID_PARAMETERS, even when disconnected.
            handleError(ERROR_INVALID_PARAMETERS, "链接URL不能为空");
            return;
        }

        // 检查是否连接
        if (!isConnected) {
            handleError(ERROR_NOT_CONNECTED, "未连接到Billing服务，请先调用connectToGooglePlay()");
            return;
        }

        // 检查计费程序是否可用
        if (!isBillingProgramAvailable()) {
            handleError(ERROR_PROGRAM_NOT_AVAILABLE, "计费程序不可用，无法启动外部链接");
            return;
        }

        // linkType and launchMode go to the builder unchecked. Values outside the constants show
        // as UNKNOWN(n) in the log, and any exception they cause while building is reported as
        // ERROR_LINK_LAUNCH_FAILED.
        try {
            // 构建启动参数
            LaunchExternalLinkParams params = LaunchExternalLinkParams.newBuilder()
                    .setLinkUri(Uri.parse(linkUrl))
                    .setLinkType(linkType)
                    .setLaunchMode(launchMode)
                    .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                    .build();

            // 接收launchExternalLink()的异步结果回调
            LaunchExternalLinkResponseListener listener = new LaunchExternalLinkResponseListener() {
                @Override
                public void onLaunchExternalLinkResponse(BillingResult billingResult) {
                    Log.d(TAG, "外部链接启动结果: ResponseCode=" + billingResult.getResponseCode() +
                            ", DebugMessage=" + billingResult.getDebugMessage());

                    // There are three outcomes: OK calls onUserConsented, USER_CANCELED calls
                    // onLinkCanceled, and any other code becomes ERROR_LINK_LAUNCH_FAILED. The
                    // listener captures linkUrl and linkType, so the callback always echoes the
                    // values passed to this call, even if another launch started in the meantime.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "✅ 用户同意外部链接: " + linkUrl);
                        if (callback != null) {
                            callback.onUserConsented(linkUrl, linkType);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Log.d(TAG, "❌ 用户取消了外部链接: " + linkUrl);
                        if (callback != null) {
                            callback.onLinkCanceled(linkUrl, linkType);
                        }
                    } else {
                        String errorMsg = "外部链接启动失败: " + billingResult.getDebugMessage() +
                                ", 错误码:" + billingResult.getResponseCode();
                        handleError(ERROR_LINK_LAUNCH_FAILED, errorMsg);
                    }
                }
            };

            // 执行启动（异步操作，结果通过listener返回）
            Log.d(TAG, "启动外部链接信息屏幕...");
            // Uses the Activity the singleton holds now, which getInstance may have swapped since
            // the client was built.
            billingClient.launchExternalLink(activity, params, listener);

        } catch (Exception e) {
            // Exceptions from parsing the URI, building the params or starting the launch all
            // become ERROR_LINK_LAUNCH_FAILED with the exception message.
            String errorMsg = "启动外部链接发生异常: " + e.getMessage();
            Log.e(TAG, "❌ " + errorMsg, e);
            handleError(ERROR_LINK_LAUNCH_FAILED, errorMsg);
        }
    }

    /**
     * Shortcut for a digital content offer link in caller-will-launch mode with no token. In that
     * mode, onUserConsented returns the URL and link type to the caller.
     */
    public void launchExternalLink(String linkUrl) {
        launchExternalLink(linkUrl, LINK_TYPE_ToDigitalContentOffer, LAUNCH_MODE_CallerWillLaunchLink, null);
    }

    /**
     * 统一错误处理
     */
    private void handleError(int errorCode, String errorMessage) {
        // Logs the error and forwards it. With no callback set, the error is only logged, and only
        // when logging is on.
        Log.e(TAG, "❌ Billing错误 " + errorCode + ": " + errorMessage);
        if (callback != null) {
            callback.onFailure(errorCode, errorMessage);
        }
    }

    /**
     * Called only after a successful connection. Only an OK response code counts as available; the
     * details object is ignored, and any other code leaves the flag false until the next
     * connection reruns the query.
     */
    private void GetBillingProgramAvailableAsync() {
        // 检查计费程序（类型1）在当前设备/地区是否可用，结果保存在hasBillingProgramAvailable中，
        // 供createBillingProgramReportingDetailsAsync()、launchExternalLink()判断使用
        BillingProgramAvailabilityListener listener = new BillingProgramAvailabilityListener() {
            @Override
            public void onBillingProgramAvailabilityResponse(BillingResult billingResult,
                                                             BillingProgramAvailabilityDetails billingProgramAvailabilityDetails) {
                hasBillingProgramAvailable = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                if (!hasBillingProgramAvailable) {
                    Log.d(TAG, "⚠️ 检查计费程序可用性: 不可用" +
                            ", ResponseCode=" + billingResult.getResponseCode() +
                            ", getDebugMessage=" + billingResult.getDebugMessage());
                } else {
                    Log.d(TAG, "ℹ️ 计费程序可用性: " + (hasBillingProgramAvailable ? "可用" : "不可用"));
                }
            }
        };

        // 执行检查（异步操作，结果通过listener返回）
        billingClient.isBillingProgramAvailableAsync(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK, listener);
    }

    /**
     * 获取链接类型名称（用于调试）
     */
    private String getLinkTypeName(int linkType) {
        // Used for logs only. A value matching none of the constants, n, is printed as UNKNOWN(n).
        switch (linkType) {
            case LINK_TYPE_Unspecified:
                return "Unspecified";
            case LINK_TYPE_ToDigitalContentOffer:
                return "ToDigitalContentOffer";
            case LINK_TYPE_ToAppDownload:
                return "ToAppDownload";
            default:
                return "UNKNOWN(" + linkType + ")";
        }
    }

    /**
     * 获取启动模式名称（用于调试）
     */
    private String getLaunchModeName(int launchMode) {
        // Used for logs only, like getLinkTypeName. An unmatched mode n is printed as UNKNOWN(n)
        // and is still passed to the builder unchanged.
        switch (launchMode) {
            case LAUNCH_MODE_Unspecified:
                return "Unspecified";
            case LAUNCH_MODE_InExternalBrowserOrApp:
                return "InExternalBrowserOrApp";
            case LAUNCH_MODE_CallerWillLaunchLink:
                return "CallerWillLaunchLink";
            default:
                return "UNKNOWN(" + launchMode + ")";
        }
    }
}
