/*
 * Tests GooglePlayBillingPlugin's singleton, connection state, availability flag, token,
 * country-code and external-link flows. Most tests use pluginWithPlay. It replaces
 * BillingClient.newBuilder with a static mock whose builder yields the mock client, so each test
 * plays Play by capturing the listeners the plug-in hands the client and calling them directly.
 * setUp clears the plug-in's static instance and log flag by reflection so that no state carries
 * over between tests. tearDown closes the static mock for the next test. connect and requestToken
 * each verify a single client call, so each can run only once per test.
 */
package com.solrivex.googleplaybilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Play's billing service is not here: the real BillingClient answers BILLING_UNAVAILABLE. Where a
 * test needs Play's other answers, its own mockStatic of BillingClient.newBuilder stands in.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingPluginTest {
    private static final String URL = "https://example.com/offer";

    /**
     * Records every answer the plug-in reports, for verify.
     */
    private final GooglePlayBillingPlugin.ExternalLinkCallback callback =
            mock(GooglePlayBillingPlugin.ExternalLinkCallback.class);
    private final BillingClient client = mock(BillingClient.class);
    /**
     * RETURNS_SELF makes every chained builder method return the mock itself; only build is
     * stubbed, in pluginWithPlay.
     */
    private final BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
    /**
     * Set only by pluginWithPlay and null in tests that use the real client, hence the null check
     * in tearDown.
     */
    private MockedStatic<BillingClient> newBuilder;
    private Activity activity;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(GooglePlayBillingPlugin.class, "instance", null);
        ReflectionHelpers.setStaticField(GooglePlayBillingPlugin.class, "logEnabled", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (newBuilder != null) {
            // Closing deregisters the static mock; Mockito refuses a second static mock of the
            // same class on one thread while the first is open.
            newBuilder.close();
        }
    }

    private static BillingResult result(int responseCode) {
        // Builds a result with only a response code; the fixed debug message never affects the
        // plug-in's branching in these tests.
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("debug").build();
    }

    /** The plug-in over a client whose Play answers are given by this test. */
    private GooglePlayBillingPlugin pluginWithPlay() {
        // Stubbed before getInstance because the plug-in builds its client there: the first test
        // verifies newBuilder was called exactly once by that point.
        when(builder.build()).thenReturn(client);
        newBuilder = mockStatic(BillingClient.class);
        // any() accepts whatever context the plug-in passes;
        // setUpBuildsOneClientForProgramOneAndLogsOnlyWhenEnabled checks it is the activity.
        newBuilder.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        GooglePlayBillingPlugin plugin = GooglePlayBillingPlugin.getInstance(activity);
        plugin.setExternalLinkCallback(callback);
        return plugin;
    }

    /** Connects (Play answers OK) with the given availability answer; returns the state listener. */
    private BillingClientStateListener connect(GooglePlayBillingPlugin plugin, int availabilityCode) {
        // The stub answers inside the call itself, with the given code and null details. The
        // availability check is therefore decided before connect returns, and no looper idling is
        // needed.
        doAnswer(call -> {
            call.<BillingProgramAvailabilityListener>getArgument(1)
                    .onBillingProgramAvailabilityResponse(result(availabilityCode), null);
            return null;
        }).when(client).isBillingProgramAvailableAsync(eq(1), any());
        ArgumentCaptor<BillingClientStateListener> listener = ArgumentCaptor.forClass(BillingClientStateListener.class);
        plugin.connectToGooglePlay();
        // verify here means exactly one startConnection, so a test can call connect once per
        // plug-in.
        verify(client).startConnection(listener.capture());
        // Delivers Play's OK. The plug-in then asks for program 1's availability, which the stub
        // above answers at once.
        listener.getValue().onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        return listener.getValue();
    }

    private BillingProgramReportingDetailsListener requestToken(GooglePlayBillingPlugin plugin) {
        ArgumentCaptor<BillingProgramReportingDetailsListener> listener =
                ArgumentCaptor.forClass(BillingProgramReportingDetailsListener.class);
        plugin.createBillingProgramReportingDetailsAsync();
        // Likewise, exactly one request may have reached the client; the captured listener lets
        // the test answer as Play.
        verify(client).createBillingProgramReportingDetailsAsync(any(), listener.capture());
        return listener.getValue();
    }

    private static BillingProgramReportingDetails details(String token) {
        // A mock with only the token stubbed; its other getters return Mockito defaults.
        BillingProgramReportingDetails details = mock(BillingProgramReportingDetails.class);
        when(details.getExternalTransactionToken()).thenReturn(token);
        return details;
    }

    @Test
    public void setUpBuildsOneClientForProgramOneAndLogsOnlyWhenEnabled() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();

        // A second getInstance with another activity and false returns the same object and builds
        // no second client.
        assertSame(plugin, GooglePlayBillingPlugin.getInstance(Robolectric.buildActivity(Activity.class).get(), false));
        newBuilder.verify(() -> BillingClient.newBuilder(activity), times(1));
        verify(builder).enableBillingProgram(1);
        plugin.connectToGooglePlay();
        // Nothing is logged, because setUp reset the static log flag to false.
        assertTrue(ShadowLog.getLogsForTag("GooglePlayBillingPlugin").isEmpty());

        // Turning logging on through the instance takes effect for the next call.
        plugin.setLogEnabled(true);
        plugin.connectToGooglePlay();
        assertFalse(ShadowLog.getLogsForTag("GooglePlayBillingPlugin").isEmpty());
    }

    @Test
    public void launchesUseTheActivityOfTheLatestGetInstance() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        connect(plugin, BillingClient.BillingResponseCode.OK);

        // The game's Activity is recreated, for example on rotation, and hands the new one in.
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance on the existing singleton still swaps in the new activity, which
        // launchExternalLink then passes to the client.
        GooglePlayBillingPlugin.getInstance(recreated, false).launchExternalLink(URL);

        verify(client).launchExternalLink(eq(recreated), any(), any());
    }

    @Test
    public void connectReportsPlaysAnswer() {
        // This test uses the real client, so no static mock is opened.
        GooglePlayBillingPlugin plugin = GooglePlayBillingPlugin.getInstance(activity, true);
        plugin.setExternalLinkCallback(callback);

        plugin.connectToGooglePlay();
        // Lets the real client's asynchronous answer reach the plug-in's listener before the state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // No Play Store here: the real client answers BILLING_UNAVAILABLE (3).
        verify(callback).onConnected(eq(false), contains("ResponseCode=3"));
        assertFalse(plugin.isConnected());
    }

    @Test
    public void connectRunsTheCheckOnceAnswersAtOnceWhenConnectedAndADisconnectClearsBoth() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();

        BillingClientStateListener listener = connect(plugin, BillingClient.BillingResponseCode.OK);
        // The first-connect message differs from the already-connected message verified next. This
        // distinguishes a real connection from the shortcut.
        verify(callback).onConnected(true, "连接成功");
        plugin.connectToGooglePlay();
        verify(callback).onConnected(true, "已经连接");
        // A connect while already connected neither starts a new connection nor repeats the
        // availability check.
        verify(client, times(1)).startConnection(any());
        verify(client, times(1)).isBillingProgramAvailableAsync(eq(1), any());

        // Play dropping the service clears the connected state, so the next connect starts a fresh
        // connection; this is the second startConnection.
        listener.onBillingServiceDisconnected();
        assertFalse(plugin.isConnected());
        plugin.connectToGooglePlay();
        verify(client, times(2)).startConnection(any());
    }

    @Test
    public void programIsAvailableOnlyWhileConnectedAndAfterTheCheckSaidOk() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        assertFalse(plugin.isBillingProgramAvailable());

        BillingClientStateListener listener = connect(plugin, BillingClient.BillingResponseCode.OK);
        assertTrue(plugin.isBillingProgramAvailable());

        // Connected again after a disconnect: the flag waits for the new check's answer.
        listener.onBillingServiceDisconnected();
        // Replaces the instant answer so the new check stays pending. This shows that availability
        // was reset rather than kept from the first check.
        doNothing().when(client).isBillingProgramAvailableAsync(eq(1), any());
        listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        assertTrue(plugin.isConnected());
        assertFalse(plugin.isBillingProgramAvailable());
        ArgumentCaptor<BillingProgramAvailabilityListener> check =
                ArgumentCaptor.forClass(BillingProgramAvailabilityListener.class);
        // Two checks in all, one per setup; getValue returns the latest listener, which the test
        // now answers with OK.
        verify(client, times(2)).isBillingProgramAvailableAsync(eq(1), check.capture());
        check.getValue().onBillingProgramAvailabilityResponse(result(BillingClient.BillingResponseCode.OK), null);
        assertTrue(plugin.isBillingProgramAvailable());
    }

    @Test
    public void tokenArrivesWhenConnectedAndAvailable() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        connect(plugin, BillingClient.BillingResponseCode.OK);

        // The OK answer with a non-empty token reaches the game unchanged.
        requestToken(plugin).onCreateBillingProgramReportingDetailsResponse(
                result(BillingClient.BillingResponseCode.OK), details("token-1"));

        verify(callback).onTransactionTokenReceived("token-1");
        verify(callback, never()).onFailure(anyInt(), anyString());
    }

    @Test
    public void tokenFailuresKeepTheirOrderAndCodes() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        // Not connected is reported before anything else.
        plugin.createBillingProgramReportingDetailsAsync();
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_NOT_CONNECTED), anyString());

        // The availability check answers FEATURE_NOT_SUPPORTED, so the program is unavailable.
        // Lowering SDK_INT to O_MR1 shows the SDK check is made before the availability check.
        connect(plugin, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            plugin.createBillingProgramReportingDetailsAsync();
        } finally {
            // finally restores the higher level even if the call throws, so the next request gets
            // past the SDK check and reaches the availability check.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_SDK_VERSION), anyString());
        plugin.createBillingProgramReportingDetailsAsync();
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_PROGRAM_NOT_AVAILABLE), anyString());
        // None of the three failures reached the client.
        verify(client, never()).createBillingProgramReportingDetailsAsync(any(), any());
    }

    @Test
    public void aFailedRequestAnEmptyTokenOrAnExceptionIsARequestFailure() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        connect(plugin, BillingClient.BillingResponseCode.OK);

        BillingProgramReportingDetailsListener listener = requestToken(plugin);
        // The same captured listener is answered three times: with an error code, with an empty
        // token and with null details.
        listener.onCreateBillingProgramReportingDetailsResponse(result(BillingClient.BillingResponseCode.ERROR), details("x"));
        listener.onCreateBillingProgramReportingDetailsResponse(result(BillingClient.BillingResponseCode.OK), details(""));
        listener.onCreateBillingProgramReportingDetailsResponse(result(BillingClient.BillingResponseCode.OK), null);
        // A throw from the client call itself is caught and reported as the fourth failure, not
        // propagated to the game.
        doThrow(new IllegalStateException("boom")).when(client).createBillingProgramReportingDetailsAsync(any(), any());
        plugin.createBillingProgramReportingDetailsAsync();

        verify(callback, times(4)).onFailure(eq(GooglePlayBillingPlugin.ERROR_BILLING_REQUEST), anyString());
        verify(callback, never()).onTransactionTokenReceived(any());
    }

    @Test
    public void countryCodeArrivesAndEveryFailureGivesEmpty() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        plugin.getBillingCountryCodeAsync();
        // When not connected, the country code is answered with "" instead of onFailure.
        verify(callback).onBillingCountryCodeReceived("");

        connect(plugin, BillingClient.BillingResponseCode.OK);
        ArgumentCaptor<BillingConfigResponseListener> listener = ArgumentCaptor.forClass(BillingConfigResponseListener.class);
        plugin.getBillingCountryCodeAsync();
        verify(client).getBillingConfigAsync(any(), listener.capture());
        BillingConfig config = mock(BillingConfig.class);
        // The first getCountryCode gives "JP" and every later call gives null. The second OK
        // answer below therefore carries a null code, which becomes "".
        when(config.getCountryCode()).thenReturn("JP", (String) null);
        listener.getValue().onBillingConfigResponse(result(BillingClient.BillingResponseCode.OK), config);
        verify(callback).onBillingCountryCodeReceived("JP");

        listener.getValue().onBillingConfigResponse(result(BillingClient.BillingResponseCode.OK), config);
        listener.getValue().onBillingConfigResponse(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);
        doThrow(new IllegalStateException("boom")).when(client).getBillingConfigAsync(any(), any());
        plugin.getBillingCountryCodeAsync();
        // Four empty answers: not connected, null code, SERVICE_UNAVAILABLE with null config, and
        // the thrown exception.
        verify(callback, times(4)).onBillingCountryCodeReceived("");
        verify(callback, never()).onFailure(anyInt(), anyString());
    }

    @Test
    public void externalLinkChecksTheUrlFirstThenTheConnectionThenTheProgram() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        // An empty URL is rejected before the connection is even looked at.
        plugin.launchExternalLink("");
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_INVALID_PARAMETERS), anyString());
        plugin.launchExternalLink(URL);
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_NOT_CONNECTED), anyString());

        // The availability check answers ERROR, so the connected plug-in still refuses the link
        // with ERROR_PROGRAM_NOT_AVAILABLE.
        connect(plugin, BillingClient.BillingResponseCode.ERROR);
        plugin.launchExternalLink(URL);
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_PROGRAM_NOT_AVAILABLE), anyString());
        verify(client, never()).launchExternalLink(any(), any(), any());
    }

    @Test
    public void externalLinkAnswerIsConsentCancelOrFailure() {
        GooglePlayBillingPlugin plugin = pluginWithPlay();
        connect(plugin, BillingClient.BillingResponseCode.OK);
        ArgumentCaptor<LaunchExternalLinkParams> params = ArgumentCaptor.forClass(LaunchExternalLinkParams.class);
        ArgumentCaptor<LaunchExternalLinkResponseListener> answer =
                ArgumentCaptor.forClass(LaunchExternalLinkResponseListener.class);

        plugin.launchExternalLink(URL);
        // The link is launched from the activity given to getInstance. The parameters carry the
        // URL, the digital-offer link type, caller-launches mode and program 1.
        verify(client).launchExternalLink(eq(activity), params.capture(), answer.capture());
        assertEquals(URL, params.getValue().getLinkUri().toString());
        assertEquals(GooglePlayBillingPlugin.LINK_TYPE_ToDigitalContentOffer, params.getValue().getLinkType());
        assertEquals(GooglePlayBillingPlugin.LAUNCH_MODE_CallerWillLaunchLink, params.getValue().getLaunchMode());
        assertEquals(1, params.getValue().getBillingProgram());
        LaunchExternalLinkResponseListener listener = answer.getValue();

        // The same listener is answered three times: OK means consent, USER_CANCELED means a
        // cancel, and any other code is a failure.
        listener.onLaunchExternalLinkResponse(result(BillingClient.BillingResponseCode.OK));
        verify(callback).onUserConsented(URL, GooglePlayBillingPlugin.LINK_TYPE_ToDigitalContentOffer);
        listener.onLaunchExternalLinkResponse(result(BillingClient.BillingResponseCode.USER_CANCELED));
        verify(callback).onLinkCanceled(URL, GooglePlayBillingPlugin.LINK_TYPE_ToDigitalContentOffer);
        listener.onLaunchExternalLinkResponse(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR));
        verify(callback).onFailure(eq(GooglePlayBillingPlugin.ERROR_LINK_LAUNCH_FAILED), anyString());
    }
}
