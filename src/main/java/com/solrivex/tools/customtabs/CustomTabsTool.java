/*
 * Opens a web link in a Custom Tabs browser when one is installed, and falls back to a plain
 * ACTION_VIEW browser intent otherwise. A call enters through OpenUrlPreferCustomTabs, which
 * checks its input, looks up a supporting browser package and then binds that browser's service.
 * The actual launch happens later, in the connection callback or a main-thread timeout, or at once
 * when binding fails. All callers share one lazily created instance. Its fields hold the current
 * connection, the context it was bound with, the session, and a request id with a completion flag
 * that keep stale callbacks and timeouts from launching a second time. A process-wide static flag
 * gates all logging through the private Log wrapper.
 */
package com.solrivex.tools.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.utils.Logger;

/**
 * 自定义标签页工具类。
 *
 * <p>优先通过支持自定义标签页的浏览器打开链接；当自定义标签页不可用或启动失败时，
 * 再回退到系统普通浏览器。</p>
 *
 * <p>整体执行流程：</p>
 * <ol>
 *     <li>接收入口层传入的上下文、链接、日志开关。</li>
 *     <li>校验上下文或链接为空的边界情况。</li>
 *     <li>默认关闭日志；一级入口可以显式传入日志开关。</li>
 *     <li>通过 {@link CustomTabsClient#getPackageName(Context, java.util.List)} 获取支持自定义标签页的浏览器包名。</li>
 *     <li>如果找到支持包名，则绑定自定义标签页服务并通过 {@link CustomTabsIntent#launchUrl(Context, Uri)} 打开链接。</li>
 *     <li>如果没有找到支持包名，或者自定义标签页异常，则回退到普通浏览器打开链接。</li>
 * </ol>
 *
 * <p>本类只负责链接跳转，不承载具体业务。调用方传入当前上下文、目标链接和日志开关即可。</p>
 */
public class CustomTabsTool {
    /**
     * 自定义标签页工具类日志标识。
     */
    private static final String TAG = "CustomTabsTool";

    /**
     * 自定义标签页 Intent 额外参数：初始导航完成后是否允许在其他应用中处理。
     */
    private static final String EXTRA_INITIAL_NAVIGATION_CAN_LEAVE_BROWSER
            = "androidx.browser.customtabs.extra.INITIAL_NAVIGATION_CAN_LEAVE_BROWSER";

    /**
     * 自定义标签页服务绑定超时时间。
     *
     * <p>连接回调在该时间内未触发时，将改为直接调用 launchUrl。</p>
     */
    private static final long SERVICE_BIND_TIMEOUT_MS = 1500;

    /**
     * 主线程 Handler，用于处理服务绑定超时兜底。
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Custom Tabs 服务连接回调。
     *
     * <p>该回调在服务连接成功后预热服务、创建 {@link CustomTabsSession}，
     * 并通过 {@link CustomTabsIntent#launchUrl(Context, Uri)} 打开网页。</p>
     */
    private CustomTabsServiceConnection customTabsServiceConnection;

    /**
     * 绑定 Custom Tabs 服务时使用的 Context。
     *
     * <p>解绑时必须使用绑定服务的同一个 Context 对象，避免不同上下文解绑造成异常。</p>
     */
    private Context customTabsServiceContext;

    /**
     * Custom Tabs 会话对象。
     *
     * <p>该对象用于给后续 {@link CustomTabsIntent.Builder} 绑定同一个会话。</p>
     */
    private CustomTabsSession customTabsSession;

    /**
     * 当前正在处理的打开请求标识。
     *
     * <p>每次入口调用都会生成新的标识，用于在服务连接回调晚于下一次打开请求时
     * 忽略旧回调，避免旧连接抢占新链接的启动流程。</p>
     */
    private String activeOpenId = "";

    /**
     * 当前打开请求是否已经完成自定义标签页启动。
     */
    private boolean activeLaunchCompleted;

    /**
     * 打开请求序列号，用于拼接不会重复的请求标识。
     */
    private int openSequence;

    /**
     * 是否开启工具类日志输出。
     *
     * <p>该值需要在调用 {@link #OpenUrlPreferCustomTabs(Context, String)} 前设置，
     * 统一控制当前工具类内部所有日志输出。</p>
     */
    private static boolean logEnabled = false;

    /**
     * 工具类单例对象。
     *
     * <p>使用 static 持有单例，保证整个应用进程里只创建一个 Custom Tabs 工具对象。</p>
     */
    private static CustomTabsTool instance = null;

    /**
     * 获取自定义标签页工具类实例。
     *
     * @return {@link #instance}，单例工具对象。
     */
    public static CustomTabsTool GetInstance() {
        // The instance is created on the first call and every later call returns it, so the
        // connection, session and request fields are shared by all callers.
        if (CustomTabsTool.instance == null) {
            CustomTabsTool.instance = new CustomTabsTool();
        }

        return CustomTabsTool.instance;
    }

    /**
     * 获取自定义标签页工具类实例，并设置日志开关。
     *
     * @param enableLog 是否开启工具类日志输出，会传递给 {@link #SetLogEnabled(boolean)}。
     *
     * @return {@link #instance}，单例工具对象。
     */
    public static CustomTabsTool GetInstance(boolean enableLog) {
        CustomTabsTool customTabsTool = CustomTabsTool.GetInstance();

        // This overwrites the static log flag for every user of the instance, not only this
        // caller. The value stays until another call passes a flag.
        customTabsTool.SetLogEnabled(enableLog);

        return customTabsTool;
    }

    /**
     * 设置工具类日志开关。
     *
     * @param enableLog 是否开启工具类日志输出。
     */
    public void SetLogEnabled(boolean enableLog) {
        // Because the field is static, the setting applies at once to every log call made here,
        // including callbacks and timeouts of requests started earlier.
        CustomTabsTool.logEnabled = enableLog;
    }

    /**
     * 判断当前设备是否支持自定义标签页。
     *
     * <p>实现方式：
     * <ol>
     *     <li>先通过上下文获取支持自定义标签页的浏览器包名。</li>
     *     <li>当包名不为空时，说明系统可找到支持自定义标签页的浏览器。</li>
     * </ol>
     *
     * @param context 用于查询自定义标签页支持能力的上下文。
     * @param enableLog 是否开启工具类日志输出，会传递给 {@link #SetLogEnabled(boolean)}。
     *
     * @return {@code true} 表示支持，{@code false} 表示不支持。
     *
     * @apiNote 边界情况：
     * 1. context 为空或没有可用浏览器包时返回 {@code false}。
     * 2. 该方法不会真正绑定自定义标签页服务，只做能力预判。
     */
    public boolean IsCustomTabsSupported(Context context, boolean enableLog) {
        /* 设置当前调用携带的日志开关，保证预判流程日志口径一致。 */
        this.SetLogEnabled(enableLog);

        /* 委托无日志开关方法执行核心逻辑，避免重复代码。 */
        return this.IsCustomTabsSupported(context);
    }

    /**
     * 判断当前设备是否支持自定义标签页。
     *
     * <p>实现方式：
     * <ol>
     *     <li>先通过上下文获取支持自定义标签页的浏览器包名。</li>
     *     <li>当包名不为空时，说明系统可找到支持自定义标签页的浏览器。</li>
     * </ol>
     *
     * @param context 用于查询自定义标签页支持能力的上下文。
     *
     * @return {@code true} 表示支持，{@code false} 表示不支持。
     *
     * @apiNote 边界情况：
     * 1. context 为空或没有可用浏览器包时返回 {@code false}。
     * 2. 该方法不会真正绑定自定义标签页服务，只做能力预判。
     */
    public boolean IsCustomTabsSupported(Context context) {
        Log.i(CustomTabsTool.TAG, "开始检查是否支持自定义标签页。上下文=" + DescribeContext(context));

        /* 通过上下文获取自定义标签页浏览器包名，并用包名是否为空判断是否支持。 */
        String customTabsPackageName = CustomTabsTool.this.GetCustomTabsPackageName(context);
        // Support is judged only by the package lookup. Nothing is bound or launched, so true does
        // not promise that a later bind will succeed. A null context gives a null package and thus
        // false.
        boolean isSupported = !TextUtils.isEmpty(customTabsPackageName);

        Log.i(CustomTabsTool.TAG, "自定义标签页支持状态："
                + "是否支持=" + isSupported + ", 浏览器包=" + customTabsPackageName);

        return isSupported;
    }

    /**
     * 优先通过自定义标签页打开链接，失败时自动回退到普通浏览器打开。
     *
     * <p>实现方式：
     * <ol>
     *     <li>先校验上下文和链接是否可用。</li>
     *     <li>将原始链接解析为 {@link Uri}，供自定义标签页和普通浏览器复用，避免重复解析。</li>
     *     <li>通过上下文获取支持自定义标签页的浏览器包名。</li>
     *     <li>通过 Client 服务绑定后创建 {@link CustomTabsSession}，再使用标准构建器与 launch 方法打开链接。</li>
     *     <li>如果没有支持包或自定义标签页异常，则直接通过普通浏览器打开解析后的 {@link Uri}。</li>
     * </ol>
     *
     * <p>回退场景：</p>
     * <ul>
     *     <li>无法获取支持自定义标签页的浏览器包。</li>
     *     <li>自定义标签页启动返回失败或抛出异常。</li>
     * </ul>
     *
     * @param context 用于打开链接的上下文，传入 Activity 时更适合启动浏览器界面。
     * @param url 要在浏览器中打开的直链或页面链接。
     * @param enableLog 是否开启工具类日志输出，会传递给 {@link #SetLogEnabled(boolean)}。
     *
     * @return 0 表示失败，1 表示自定义标签页已发起打开，2 表示已回退到普通浏览器打开。
     *
     * @apiNote 边界情况：
     * 1. context 为空或 url 为空时直接返回失败，避免发起空 Intent。
     * 2. 从非 Activity Context 打开时会添加 {@link Intent#FLAG_ACTIVITY_NEW_TASK}，避免启动上下文限制。
     */
    public int OpenUrlPreferCustomTabs(Context context, String url, boolean enableLog) {
        /* 设置当前调用携带的日志开关，保证单次打开流程日志口径一致。 */
        this.SetLogEnabled(enableLog);

        /* 委托无日志开关方法执行核心逻辑，避免重复代码。 */
        return this.OpenUrlPreferCustomTabs(context, url);
    }

    /**
     * 优先通过自定义标签页打开链接，失败时自动回退到普通浏览器打开。
     *
     * <p>实现方式：
     * <ol>
     *     <li>先校验上下文和链接是否可用。</li>
     *     <li>将原始链接解析为 {@link Uri}，供自定义标签页和普通浏览器复用，避免重复解析。</li>
     *     <li>通过上下文获取支持自定义标签页的浏览器包名。</li>
     *     <li>通过 Client 服务绑定后创建 {@link CustomTabsSession}，再使用标准构建器与 launch 方法打开链接。</li>
     *     <li>如果没有支持包或自定义标签页异常，则直接通过普通浏览器打开解析后的 {@link Uri}。</li>
     * </ol>
     *
     * <p>回退场景：</p>
     * <ul>
     *     <li>无法获取支持自定义标签页的浏览器包。</li>
     *     <li>自定义标签页启动返回失败或抛出异常。</li>
     * </ul>
     *
     * @param context 用于打开链接的上下文，传入 Activity 时更适合启动浏览器界面。
     * @param url 要在浏览器中打开的直链或页面链接。
     *
     * @return 0 表示失败，1 表示自定义标签页已发起打开，2 表示已回退到普通浏览器打开。
     *
     * @apiNote 边界情况：
     * 1. context 为空或 url 为空时直接返回失败，避免发起空 Intent。
     * 2. 从非 Activity Context 打开时会添加 {@link Intent#FLAG_ACTIVITY_NEW_TASK}，避免启动上下文限制。
     */
    public int OpenUrlPreferCustomTabs(Context context, String url) {
        Log.i(CustomTabsTool.TAG, "开始优先使用自定义标签页打开链接。上下文="
                + DescribeContext(context) + ", 链接=" + url);

        /* 防御式校验，避免传入空上下文或空链接后继续创建 Intent。 */
        if (context == null || TextUtils.isEmpty(url)) {
            Log.w(CustomTabsTool.TAG, "优先打开链接失败：上下文或链接为空。"
                    + "上下文为空=" + (context == null) + ", 链接为空=" + TextUtils.isEmpty(url));

            // 0 is the failure code. No lookup, binding or intent is attempted for a null context
            // or a null or empty url.
            return 0;
        }

        /* 将原始链接解析为 Uri，供自定义标签页和普通浏览器复用，避免重复解析。 */
        Uri uri = Uri.parse(url);
        // Uri.parse does not reject malformed text, so a bad link is only noticed when a later
        // launch throws. Scheme and host may be logged as null.
        Log.i(CustomTabsTool.TAG, "链接解析完成。"
                + "协议=" + uri.getScheme() + ", 域名=" + uri.getHost());

        /* 通过上下文获取支持自定义标签页的浏览器包名。 */
        String customTabsPackageName = CustomTabsTool.this.GetCustomTabsPackageName(context);
        Log.i(CustomTabsTool.TAG, "自定义标签页浏览器包查询结果: " + customTabsPackageName);

        /* 浏览器包不为空时才尝试自定义标签页。 */
        if (!TextUtils.isEmpty(customTabsPackageName)) {
            // An exception thrown out of OpenUrlByCustomTabs ends up in the same browser fallback
            // below as a false result does.
            try {
                /* 自定义标签页打开链接成功时结束流程并返回成功。 */
                boolean customTabResult = CustomTabsTool.this.OpenUrlByCustomTabs(
                        context,
                        uri,
                        url,
                        customTabsPackageName
                );
                if (customTabResult) {
                    // 1 means the Custom Tab was launched or a service bind is still pending. In
                    // the pending case, any later failure is handled inside the connection
                    // callback or the timeout by opening the plain browser; this return value no
                    // longer changes.
                    return 1;
                }

                Log.w(CustomTabsTool.TAG, "自定义标签页打开返回失败，准备回退普通浏览器。"
                        + "浏览器包=" + customTabsPackageName + ", 链接=" + url);
            } catch (Exception e) {
                Log.w(CustomTabsTool.TAG, "自定义标签页打开异常，准备回退普通浏览器。"
                        + "浏览器包=" + customTabsPackageName + ", 链接=" + url, e);
            }
        } else {
            Log.w(CustomTabsTool.TAG, "未找到支持自定义标签页的浏览器，准备回退普通浏览器。链接=" + url);
        }

        /* 自定义标签页不可用或失败时回退普通浏览器，并根据浏览器结果返回 2 或失败值。 */
        boolean isOpenSuccessByBrowser = OpenUrlByBrowser(
                context,
                uri
        );
        Log.i(CustomTabsTool.TAG, "普通浏览器回退打开结果="
                + isOpenSuccessByBrowser + ", 链接=" + url);

        // Example: with no supporting package, a browser that accepts the intent gives 2. If no
        // browser handles it either, the result is 0.
        return isOpenSuccessByBrowser ? 2 : 0;
    }

    /**
     * 通过自定义标签页打开链接。
     *
     * @param context 当前上下文。
     * @param uri 已解析的目标链接。
     * @param rawUrl 原始目标链接字符串，仅用于日志。
     * @param customTabsPackageName 支持自定义标签页的浏览器包名。
     *
     * @return true 表示自定义标签页已发起打开或正在等待服务连接，false 表示启动失败。
     */
    private boolean OpenUrlByCustomTabs(Context context,
                                        Uri uri,
                                        String rawUrl,
                                        String customTabsPackageName) {
        // Binding first uses the application context so the binding does not depend on the
        // caller's Activity. The original context is still used for launching, since whether it is
        // an Activity decides the new-task flag.
        Context internalClientContext = CustomTabsTool.this.GetApplicationContext(context);
        // Each request gets a fresh id. The callback and timeout below capture it and compare it
        // with activeOpenId to tell whether they still belong to the newest request.
        String openId = CustomTabsTool.this.CreateOpenId();

        Log.i(CustomTabsTool.TAG, "开始启动自定义标签页。"
                + "打开标识=" + openId
                + ", 浏览器包=" + customTabsPackageName
                + ", 是否Activity上下文=" + (context instanceof Activity));

        /* 清理旧连接后记录当前打开标识，后续回调只处理当前请求。 */
        CustomTabsTool.this.CleanupCustomTabsService("new_open");
        // Cleanup runs before the new id is stored: it unbinds the previous request's connection
        // and clears the session. Replacing the id then makes any callback or timeout of the
        // earlier request fail its id check.
        CustomTabsTool.this.activeOpenId = openId;
        // The completion flag is shared by all requests, so it is reset for each new one. It is
        // only read together with an id check.
        CustomTabsTool.this.activeLaunchCompleted = false;

        /* 服务连接成功后保存会话对象，并通过会话创建标准 CustomTabsIntent。 */
        CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name,
                                                     CustomTabsClient client) {
                // Android delivers service connection callbacks on the main thread, the same
                // looper the timeout runnable is posted to, so this callback and the timeout run
                // one after the other.
                Log.i(CustomTabsTool.TAG, "自定义标签页服务连接成功。"
                        + "打开标识=" + openId + ", 组件=" + name);

                /* 当前打开请求已经被新请求替代或已经启动完成时，忽略旧服务回调。 */
                if (!CustomTabsTool.this.IsActiveOpen(openId)
                        || CustomTabsTool.this.activeLaunchCompleted) {
                    Log.w(CustomTabsTool.TAG, "自定义标签页服务连接已过期："
                            + "启动已完成或当前打开标识已变化。打开标识=" + openId
                            + ", 当前打开标识=" + CustomTabsTool.this.activeOpenId);
                    // This is the stale case: a newer request changed activeOpenId, or the timeout
                    // already launched this request. Returning here avoids a second tab.
                    return;
                }

                /* 预热自定义标签页服务，降低后续启动延迟。 */
                try {
                    // The warmup result is only logged. A false result or an exception does not
                    // stop the launch.
                    boolean warmupResult = client.warmup(0L);

                    Log.i(CustomTabsTool.TAG, "自定义标签页预热请求结果。打开标识="
                            + openId + ", result=" + warmupResult);
                } catch (Exception warmupException) {
                    Log.w(CustomTabsTool.TAG, "自定义标签页预热失败。打开标识=" + openId, warmupException);
                }

                /* 创建自定义标签页会话，并在成功时绑定到 CustomTabsIntent。 */
                try {
                    /* 创建 Custom Tabs 会话，供 CustomTabsIntent.Builder 完成会话绑定。 */
                    CustomTabsTool.this.customTabsSession = client.newSession(null);

                    // newSession with a null callback gives a session that reports no navigation
                    // events. A null session or an exception still lets the launch go on with a
                    // session-less builder.
                    Log.i(CustomTabsTool.TAG, "自定义标签页会话创建结果。打开标识="
                            + openId + ", success=" + (CustomTabsTool.this.customTabsSession != null));
                } catch (Exception sessionException) {
                    Log.w(CustomTabsTool.TAG, "创建自定义标签页会话失败。打开标识="
                            + openId, sessionException);
                    // Reset so that a failed creation leaves the field null rather than holding an
                    // earlier session.
                    CustomTabsTool.this.customTabsSession = null;
                }

                /* 会话创建成功后日志说明，便于观察回调是否执行到会话创建位置。 */
                if (CustomTabsTool.this.customTabsSession != null) {
                    Log.i(CustomTabsTool.TAG, "自定义标签页会话已创建。打开标识=" + openId);
                }

                /* 服务连接成功后启动自定义标签页，失败时立即普通浏览器回退。 */
                boolean launchResult = CustomTabsTool.this.LaunchCustomTabs(
                        context,
                        uri,
                        rawUrl,
                        customTabsPackageName,
                        CustomTabsTool.this.customTabsSession,
                        openId,
                        "session"
                );
                // The outer OpenUrlPreferCustomTabs has already returned 1 and cannot react to
                // this failure, so the browser fallback must be done here.
                if (!launchResult) {
                    boolean browserResult = CustomTabsTool.this.OpenUrlByBrowser(context, uri);

                    Log.i(CustomTabsTool.TAG, "自定义标签页启动失败后的普通浏览器回退结果。"
                            + "打开标识=" + openId + ", result=" + browserResult);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the session is dropped on disconnect. The connection field and bound
                // context are kept so that a later cleanup can still unbind them.
                Log.w(CustomTabsTool.TAG, "自定义标签页服务已断开。打开标识="
                        + openId + ", 组件=" + name);

                /* 服务断开后立即失效，避免使用已经不可用的自定义标签页会话。 */
                CustomTabsTool.this.customTabsSession = null;
            }

        };
        // The connection is stored before binding so that CleanupCustomTabsService can reach it
        // from any later path, including bind failure and timeout.
        CustomTabsTool.this.customTabsServiceConnection = serviceConnection;

        /* 绑定自定义标签页服务，服务就绪后再启动打开逻辑。 */
        try {
            boolean isBindSuccess = CustomTabsTool.this.BindCustomTabsService(
                    internalClientContext,
                    customTabsPackageName,
                    serviceConnection
            );
            // This label is used only in the log.
            String bindContextLabel = "application";

            /* 应用上下文绑定失败时使用原始上下文重试。 */
            if (!isBindSuccess && (internalClientContext != context)) {
                // The retry runs only when the first attempt returned false and the two contexts
                // are different objects. If the caller already passed the application context,
                // there is nothing new to try.
                Log.w(CustomTabsTool.TAG, "使用应用上下文绑定自定义标签页服务失败，改用原始上下文重试。"
                        + "打开标识=" + openId + ", 浏览器包=" + customTabsPackageName);

                // This is the same object as serviceConnection, stored above. On success,
                // BindCustomTabsService records this context for the later unbind.
                isBindSuccess = CustomTabsTool.this.BindCustomTabsService(
                        context,
                        customTabsPackageName,
                        CustomTabsTool.this.customTabsServiceConnection
                );
                bindContextLabel = "original";
            }
            Log.i(CustomTabsTool.TAG, "自定义标签页服务绑定流程结果。"
                    + "打开标识=" + openId
                    + ", result=" + isBindSuccess
                    + ", bindContext=" + bindContextLabel
                    + ", storedContext=" + DescribeContext(CustomTabsTool.this.customTabsServiceContext));

            /* 服务绑定失败时不等待连接回调，直接尝试自定义标签页启动，最终失败由普通浏览器兜底。 */
            if (!isBindSuccess) {
                // Clearing the stored connection before the direct launch keeps later cleanups
                // from unbinding a connection that never bound.
                CustomTabsTool.this.CleanupCustomTabsService("bind_failed");

                // This launch uses no session, and its result becomes the return value. A false
                // here makes OpenUrlPreferCustomTabs fall back to the plain browser.
                return CustomTabsTool.this.LaunchCustomTabs(
                        context,
                        uri,
                        rawUrl,
                        customTabsPackageName,
                        null,
                        openId,
                        "bind_failed_direct"
                );
            }

            /* 连接回调未按时触发时，延迟兜底直接启动自定义标签页。 */
            CustomTabsTool.this.mainHandler.postDelayed(new Runnable() {
                // This runs on the main looper after SERVICE_BIND_TIMEOUT_MS. Example: the bind
                // succeeded but no callback arrived within 1500 ms and no newer request started,
                // so the connection is dropped and a session-less launch is tried. If the callback
                // already launched, the completion flag turns this into a no-op.
                @Override
                public void run() {
                    /* 当前请求已经成功启动或被新请求替换时，不执行超时兜底。 */
                    if (!CustomTabsTool.this.IsActiveOpen(openId)
                            || CustomTabsTool.this.activeLaunchCompleted) {
                        // Either a newer request now owns the tool, or the callback already
                        // launched this one.
                        return;
                    }

                    Log.w(CustomTabsTool.TAG, "自定义标签页服务绑定超时，改为直接启动自定义标签页。"
                            + "打开标识=" + openId);

                    /* 超时后将旧连接标记为失效，并继续尝试自定义标签页启动。 */
                    CustomTabsTool.this.CleanupCustomTabsService("bind_timeout");

                    // Cleanup has just unbound the slow connection. After a successful launch
                    // here, the completion flag also turns any late callback into a no-op.
                    boolean launchFallbackResult = CustomTabsTool.this.LaunchCustomTabs(
                            context,
                            uri,
                            rawUrl,
                            customTabsPackageName,
                            null,
                            openId,
                            "bind_timeout_direct"
                    );
                    if (!launchFallbackResult) {
                        // The outer call already returned 1, so the browser fallback has to happen
                        // inside the timeout.
                        boolean browserResult = CustomTabsTool.this.OpenUrlByBrowser(
                                context,
                                uri
                        );

                        Log.i(CustomTabsTool.TAG, "绑定超时直接启动失败后的普通浏览器回退结果。"
                                + "打开标识=" + openId + ", result=" + browserResult);
                    }
                }

            }, CustomTabsTool.SERVICE_BIND_TIMEOUT_MS);

            // true here means the launch is still pending on the callback or the timeout, not that
            // a tab has opened.
            return true;
        } catch (Exception e) {
            // Reached when a step outside BindCustomTabsService throws, such as posting the
            // timeout, since that method catches its own exceptions.
            Log.w(CustomTabsTool.TAG, "绑定自定义标签页服务异常。打开标识=" + openId, e);

            /* 绑定异常时释放连接，并直接尝试自定义标签页启动，最终由外层普通浏览器兜底。 */
            CustomTabsTool.this.CleanupCustomTabsService("bind_exception");

            return CustomTabsTool.this.LaunchCustomTabs(
                    context,
                    uri,
                    rawUrl,
                    customTabsPackageName,
                    null,
                    openId,
                    "bind_exception_direct"
            );
        }
    }

    /**
     * 执行真正的自定义标签页启动动作。
     *
     * @param context 当前上下文。
     * @param uri 已解析的目标链接。
     * @param rawUrl 原始目标链接字符串，仅用于日志。
     * @param customTabsPackageName 支持自定义标签页的浏览器包名。
     * @param customTabsSession 自定义标签页会话，创建失败时允许为空。
     * @param openId 当前打开请求标识。
     * @param launchSource 启动来源，仅用于日志。
     *
     * @return true 表示自定义标签页已发起打开，false 表示启动异常。
     */
    private boolean LaunchCustomTabs(Context context,
                                     Uri uri,
                                     String rawUrl,
                                     String customTabsPackageName,
                                     CustomTabsSession customTabsSession,
                                     String openId,
                                     String launchSource) {
        /* 同一个打开请求已经启动过时直接返回成功，避免多次操作同一次跳转。 */
        if (CustomTabsTool.this.IsActiveOpen(openId) && CustomTabsTool.this.activeLaunchCompleted) {
            // Returning true makes callers skip their browser fallback. The flag alone is not
            // trusted because it is shared across requests; the id check ties it to this request.
            Log.w(CustomTabsTool.TAG, "忽略重复启动自定义标签页：当前打开已完成。"
                    + "打开标识=" + openId + ", 来源=" + launchSource);
            return true;
        }

        try {
            Log.i(CustomTabsTool.TAG, "开始启动自定义标签页。打开标识=" + openId
                    + ", 来源=" + launchSource + ", 是否有会话=" + (customTabsSession != null));

            /* 有会话时使用会话创建构建器，否则使用无会话构建器。 */
            CustomTabsIntent.Builder sessionBuilder;

            // A session-less builder is used after bind failure or timeout, or when session
            // creation failed. The tab still opens in the package set below, just without the
            // session created in the callback.
            if (customTabsSession == null) {
                sessionBuilder = new CustomTabsIntent.Builder();
            } else {
                sessionBuilder = new CustomTabsIntent.Builder(customTabsSession);
            }

            /* 自定义标签页界面配置：隐藏标题、滚动时隐藏地址栏，并关闭分享、书签和下载按钮。 */
            CustomTabsIntent customTabsIntent = sessionBuilder
                    .setShowTitle(false)
                    .setUrlBarHidingEnabled(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .setDefaultShareMenuItemEnabled(false)
                    .setBookmarksButtonEnabled(false)
                    .setDownloadButtonEnabled(false)
                    .build();

            // The extra is written straight onto the built intent, so it must come after build().
            customTabsIntent.intent.putExtra(
                    CustomTabsTool.EXTRA_INITIAL_NAVIGATION_CAN_LEAVE_BROWSER,
                    true
            );

            Log.i(CustomTabsTool.TAG, "自定义标签页界面配置已应用："
                    + "showTitle=false, urlBarHiding=true, share=off, bookmarks=false, download=false。");

            /* 显式设置浏览器包，确保由查询到的浏览器打开。 */
            customTabsIntent.intent.setPackage(customTabsPackageName);

            /* 普通 Context 启动 Activity 时需要新任务标记，Activity 自身启动时保持默认任务。 */
            if (!(context instanceof Activity)) {
                // Starting an Activity from a non-Activity context without this flag makes the
                // start throw. That would land in the catch below and report failure.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Log.i(CustomTabsTool.TAG, "上下文不是Activity，自定义标签页启动已添加 FLAG_ACTIVITY_NEW_TASK。");
            }

            Log.i(CustomTabsTool.TAG, "即将调用自定义标签页 launchUrl。"
                    + "打开标识=" + openId + ", Intent浏览器包=" + customTabsIntent.intent.getPackage()
                    + ", 链接=" + uri);

            /* 使用 launchUrl 真正打开页面。 */
            safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(customTabsIntent, context, uri);

            /* 自定义标签页启动返回成功后锁定当前打开请求，防止后续超时或旧回调重复启动。 */
            CustomTabsTool.this.activeLaunchCompleted = true;

            // The flag is set only once launchUrl has returned. The callback, the timeout and the
            // guard at the top all read it to avoid opening a second tab for this request.
            Log.i(CustomTabsTool.TAG, "自定义标签页打开链接成功。打开标识=" + openId
                    + ", 浏览器包=" + customTabsPackageName + ", 链接=" + rawUrl);

            return true;
        } catch (Exception e) {
            Log.w(CustomTabsTool.TAG, "启动自定义标签页失败。"
                    + "打开标识=" + openId + ", 来源=" + launchSource + ", 链接=" + rawUrl, e);

            // false sends the caller to the plain browser fallback.
            return false;
        }
    }

    /**
     * 获取支持自定义标签页的浏览器包名。
     *
     * @param context 当前上下文。
     *
     * @return 支持自定义标签页的浏览器包名；未找到或异常时返回 {@code null}。
     */
    private String GetCustomTabsPackageName(Context context) {
        /* 上下文为空时无法查询包名，直接返回 null。 */
        if (context == null) {
            // null is the "not supported" signal for every caller, all of which test it with
            // TextUtils.isEmpty.
            Log.w(CustomTabsTool.TAG, "获取自定义标签页浏览器包失败：上下文为空。");
            return null;
        }

        /* 通过 Custom Tabs 服务查询支持自定义标签页的浏览器包。 */
        try {
            Log.i(CustomTabsTool.TAG, "开始获取自定义标签页浏览器包。上下文="
                    + DescribeContext(context));

            // With a null preference list, the library chooses the package itself. null comes back
            // when it finds none.
            String customTabsPackageName = CustomTabsClient.getPackageName(context, null);

            Log.i(CustomTabsTool.TAG, "获取自定义标签页浏览器包完成。浏览器包="
                    + customTabsPackageName);

            return customTabsPackageName;
        } catch (Exception e) {
            /* 查询异常时由调用方回退普通浏览器。 */
            Log.w(CustomTabsTool.TAG, "查询自定义标签页浏览器包异常。", e);
            // Exceptions are turned into null so that callers treat them the same as having no
            // supporting browser.
            return null;
        }
    }

    /**
     * 使用普通浏览器打开链接。
     *
     * @param context 用于启动浏览器界面的上下文。
     * @param uri 已解析的目标链接。
     *
     * @return {@code true} 表示系统接受启动浏览器 Intent，{@code false} 表示没有可用浏览器或启动异常。
     *
     * @apiNote 该方法是自定义标签页打开失败后的兜底实现。
     */
    private boolean OpenUrlByBrowser(Context context, Uri uri) {
        try {
            Log.i(CustomTabsTool.TAG, "开始使用普通浏览器打开链接。上下文="
                    + DescribeContext(context) + ", 链接=" + uri);

            /* 使用 ACTION_VIEW 打开链接，作为自定义标签页失败后的兼容入口。 */
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits matches to activities that accept links opened from a
            // browsable context.
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            /* 普通 Context 启动 Activity 时需要新任务标记，Activity 自身启动时保持默认任务。 */
            if (!(context instanceof Activity)) {
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Log.i(CustomTabsTool.TAG, "上下文不是Activity，普通浏览器启动已添加 FLAG_ACTIVITY_NEW_TASK。");
            }

            /* 记录可处理该 Intent 的浏览器 Activity，便于排查。 */
            ComponentName browserComponent = browserIntent.resolveActivity(context.getPackageManager());

            // The resolved component is only logged. A null value does not stop the start, which
            // then fails with ActivityNotFoundException and is caught below.
            Log.i(CustomTabsTool.TAG, "普通浏览器可处理Activity=" + browserComponent);

            /* 启动普通浏览器打开链接。 */
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, browserIntent);
            Log.i(CustomTabsTool.TAG, "普通浏览器打开链接成功。链接=" + uri);

            // true only means the start call returned without throwing.
            return true;
        } catch (ActivityNotFoundException e) {
            /* 没有可处理该链接的浏览器时返回失败。 */
            Log.w(CustomTabsTool.TAG, "未找到可打开链接的浏览器Activity。链接=" + uri, e);
            return false;
        } catch (Exception e) {
            /* 其他启动异常同样返回失败。 */
            Log.w(CustomTabsTool.TAG, "普通浏览器打开链接失败。链接=" + uri, e);
            // Any other failure, for example a security exception from the system, is also
            // reported as false rather than passed on.
            return false;
        }
    }

    /**
     * 绑定自定义标签页服务。
     *
     * @param context 绑定服务使用的上下文。
     * @param customTabsPackageName 支持自定义标签页的浏览器包名。
     * @param serviceConnection 服务连接回调。
     *
     * @return true 表示绑定请求已发起，false 表示绑定失败或抛出异常。
     */
    private boolean BindCustomTabsService(Context context,
                                          String customTabsPackageName,
                                          CustomTabsServiceConnection serviceConnection) {
        try {
            /* 绑定服务成功后，使用同一个 Context 保存，后续解绑必须保持一致。 */
            boolean result = CustomTabsClient.bindCustomTabsService(
                    context,
                    customTabsPackageName,
                    serviceConnection
            );
            // The context is recorded only on success, so a failed application-context attempt
            // never replaces the context used later for unbinding.
            if (result) {
                CustomTabsTool.this.customTabsServiceContext = context;
            }

            Log.i(CustomTabsTool.TAG, "绑定自定义标签页服务结果=" + result
                    + ", 浏览器包=" + customTabsPackageName
                    + ", 上下文=" + DescribeContext(context));

            return result;
        } catch (Exception e) {
            /* 绑定异常时返回 false，由调用方决定后续回退方式。 */
            Log.w(CustomTabsTool.TAG, "绑定自定义标签页服务异常。浏览器包="
                    + customTabsPackageName + ", 上下文=" + DescribeContext(context), e);

            // Callers treat an exception the same as a refused bind.
            return false;
        }
    }

    /**
     * 解绑或失效自定义标签页服务连接。
     *
     * @param reason 调用场景，仅用于日志。
     */
    private void CleanupCustomTabsService(String reason) {
        /* 会话必须随服务连接一起失效，避免复用已经断开的 Custom Tabs 会话。 */
        CustomTabsTool.this.customTabsSession = null;

        /* 没有服务连接时无需重复解绑。 */
        CustomTabsServiceConnection serviceConnection = CustomTabsTool.this.customTabsServiceConnection;
        // The session is cleared even when no connection exists, so every cleanup leaves no
        // session behind.
        if (serviceConnection == null) {
            return;
        }

        /* 解绑必须使用绑定服务时的 Context，并吞掉异常避免影响页面跳转链路。 */
        try {
            // A stored connection without a context means binding never succeeded, so no unbind is
            // tried. Unbinding a connection that is not registered throws
            // IllegalArgumentException, which the catch below would absorb.
            if (CustomTabsTool.this.customTabsServiceContext != null) {
                CustomTabsTool.this.customTabsServiceContext.unbindService(serviceConnection);
            }

            Log.i(CustomTabsTool.TAG, "自定义标签页服务解绑完成。原因=" + reason);
        } catch (Exception e) {
            Log.w(CustomTabsTool.TAG, "自定义标签页服务解绑异常，已忽略。"
                    + "原因=" + reason + ", 消息=" + e.getMessage());
        }

        /* 清空引用，避免后续误复用已经失效的连接和上下文。 */
        CustomTabsTool.this.customTabsServiceConnection = null;
        // Both fields end up null whether the unbind worked or failed. Cleanup can therefore be
        // called repeatedly; later calls return early.
        CustomTabsTool.this.customTabsServiceContext = null;
    }

    /**
     * 创建当前打开请求标识。
     *
     * @return 当前打开请求标识。
     */
    private String CreateOpenId() {
        /* 使用时间戳加自增序号，保证不同打开请求可以被服务回调区分。 */
        CustomTabsTool.this.openSequence++;

        // Example: two calls in the same millisecond give "<ms>_1" and "<ms>_2". The counter keeps
        // the ids distinct even when the clock value repeats.
        return System.currentTimeMillis() + "_" + CustomTabsTool.this.openSequence;
    }

    /**
     * 判断服务回调是否属于当前打开请求。
     *
     * @param openId 当前打开请求标识。
     *
     * @return true 表示属于当前打开请求，false 表示回调已经过期。
     */
    private boolean IsActiveOpen(String openId) {
        // The initial empty activeOpenId never matches anything, and a null or empty id is never
        // treated as active.
        return !TextUtils.isEmpty(openId) && openId.equals(CustomTabsTool.this.activeOpenId);
    }

    /**
     * 获取 Custom Tabs Client 服务绑定使用的 Context。
     *
     * @param context 当前上下文。
     *
     * @return Application Context；应用 Context 不可用时返回原始上下文。
     */
    private Context GetApplicationContext(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            // Returns the given context, even null, when there is no application context. Callers
            // here only pass a non-null context.
            return context;
        }

        return context.getApplicationContext();
    }

    /**
     * 描述 Context 的基本信息，仅用于日志。
     *
     * @param context 需要描述的 Context。
     *
     * @return Context 描述字符串。
     */
    private String DescribeContext(Context context) {
        if (context == null) {
            // Null is handled so that log calls can describe a missing context.
            return "null";
        }

        return context.getClass().getName()
                + ", package=" + context.getPackageName()
                + ", isActivity=" + (context instanceof Activity);
    }

    /**
     * 记录调用日志后启动 Activity；Intent 为空时不启动。
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        // Logs the call through the imported Logger, then starts the activity. A null intent
        // returns quietly, and exceptions from startActivity reach the caller's catch blocks.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * 记录调用日志后通过自定义标签页打开链接；链接为空时不打开。
     */
    public static void safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(CustomTabsIntent customTabsIntent,
            Context context, Uri uri) {
        // Logs the call, then launches. A null uri makes this return without launching and without
        // any error.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * 自定义标签页工具类内部日志封装。
     *
     * <p>默认不输出，由外层通过调用方法的入参决定是否输出。</p>
     */
    private static final class Log {
        /**
         * 输出 INFO 级别日志。
         *
         * @param tag 日志标识。
         * @param message 日志内容。
         *
         * @return 输出日志时返回 Log.i 的结果；关闭日志时返回 0。
         */
        private static int i(String tag, String message) {
            // The flag is read on every call, so a change takes effect at once, even for pending
            // callbacks. 0 is returned when nothing was written.
            if (!CustomTabsTool.logEnabled) {
                return 0;
            }

            return android.util.Log.i(tag, message);
        }

        /**
         * 输出 WARN 级别日志。
         *
         * @param tag 日志标识。
         * @param message 日志内容。
         *
         * @return 输出日志时返回 Log.w 的结果；关闭日志时返回 0。
         */
        private static int w(String tag, String message) {
            // Same gate as the INFO variant.
            if (!CustomTabsTool.logEnabled) {
                return 0;
            }

            return android.util.Log.w(tag, message);
        }

        /**
         * 输出带异常堆栈的 WARN 级别日志。
         *
         * @param tag 日志标识。
         * @param message 日志内容。
         * @param throwable 需要输出的异常。
         *
         * @return 输出日志时返回 Log.w 的结果；关闭日志时返回 0。
         */
        private static int w(String tag, String message, Throwable throwable) {
            // The throwable is passed on only when logging is on, so with logging off no stack
            // trace is written.
            if (!CustomTabsTool.logEnabled) {
                return 0;
            }

            return android.util.Log.w(tag, message, throwable);
        }
    }
}
