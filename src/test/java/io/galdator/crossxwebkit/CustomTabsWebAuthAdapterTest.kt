/*
 * Tests CustomTabsWebAuthAdapter under Robolectric. Each test starts a sign-in flow as a
 * coroutine, checks the Intent it launched, then passes callback URLs to handleCallbackUrl and
 * awaits the flow's result or its WebAuthError. The flow helper starts undispatched, so start runs
 * up to its first suspension before the test goes on; that is why a started Intent can be read at
 * once. TestActivityProvider supplies an Activity and keeps the resume listeners the adapter
 * registers, so a test can fire them itself. Together the tests cover callback formats, rejected
 * callbacks, cancellation, timeout, return-to-app, bad input and exchange-token choice.
 */
package io.galdator.crossxwebkit

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomTabsWebAuthAdapterTest {
    /**
     * Robolectric application, used as fallbackContext; its shadow records the activities started
     * from it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val url = "https://auth.example.com/login"

    /** An app's provider: the current Activity, and the resume listeners it would call. */
    private class TestActivityProvider(var activity: Activity? = null) : ActivityProvider {
        /**
         * Copy-on-write, so a forEach over the listeners does not fail if a listener is removed
         * while the list is being walked.
         */
        val listeners = CopyOnWriteArrayList<(Activity) -> Unit>()
        override fun currentActivity(): Activity? = activity
        override fun addOnActivityResumedListener(listener: (Activity) -> Unit) { listeners += listener }
        override fun removeOnActivityResumedListener(listener: (Activity) -> Unit) { listeners -= listener }
    }

    /** Runs start up to its first suspension; its failure is kept for the test to await. */
    private fun CoroutineScope.flow(start: suspend () -> WebAuthResult): Deferred<WebAuthResult> =
        async(SupervisorJob(), CoroutineStart.UNDISPATCHED) { start() }

    /**
     * Starts a flow for the fixed url with callback scheme "myapp", unless the test passes another
     * scheme.
     */
    private fun CoroutineScope.startFlow(adapter: CustomTabsWebAuthAdapter, scheme: String = "myapp") =
        flow { adapter.start(url, scheme) }

    /**
     * Awaits the flow and returns its failure cast to type. A failure of another type fails the
     * assertion, and a normal finish throws AssertionError.
     */
    private suspend fun <T : Throwable> awaitError(flow: Deferred<*>, type: Class<T>): T {
        try {
            flow.await()
        } catch (error: Throwable) {
            assertTrue("got $error", type.isInstance(error))
            return type.cast(error)
        }
        throw AssertionError("the flow finished without an error")
    }

    @Test
    fun signInOpensCustomTabFromApplicationContextAndReturnsResult() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)
        val flow = startFlow(adapter)

        // This can be read right away because start already ran up to its suspension when
        // startFlow returned.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(adapter.handleCallbackUrl("myapp://cb?code=AbC123xyz&state=s1&email=a%40b.c&sub=u1&provider=google"))
        val result = flow.await()
        assertEquals("AbC123xyz", result.authCode)
        assertEquals("s1", result.state)
        assertEquals("a@b.c", result.email)
        assertEquals("u1", result.sub)
        assertEquals("google", result.provider)
    }

    /**
     * The provider's Activity is used before the fallback, so it launches the Intent and no
     * NEW_TASK flag is set; here the tokens come from the fragment after #.
     */
    @Test
    fun signInUsesProvidersActivityBeforeFallbackWithoutNewTask() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = CustomTabsWebAuthAdapter(TestActivityProvider(activity), fallbackContext = app)
        val flow = startFlow(adapter)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(url, intent.dataString)
        assertEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        assertTrue(adapter.handleCallbackUrl("myapp://cb#access_token=AT1&id_token=IT1"))
        val result = flow.await()
        assertEquals("AT1", result.accessToken)
        assertEquals("IT1", result.idToken)
    }

    /**
     * The data value is url-safe Base64 without padding. authCode X9 and sub come from the nested
     * data object, not from the top-level code, while state comes from the top level.
     */
    @Test
    fun envelopeCallbackWithBase64JsonFinishesFlow() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)
        val flow = startFlow(adapter)
        val json = """{"code":"A1B2C3D4","data":{"authCode":"X9","sub":"u2"},"state":"s2"}"""
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

        assertTrue(adapter.handleCallbackUrl("myapp://cb?status=success&data=$data"))
        val result = flow.await()
        assertEquals("X9", result.authCode)
        assertEquals("u2", result.sub)
        assertEquals("s2", result.state)
    }

    /**
     * Three error forms each end the flow with ServerError, and the same adapter takes a new start
     * after each: status=error uses the status as code and message as text; a fragment error uses
     * error and error_description; a query error param alone also ends the flow.
     */
    @Test
    fun errorCallbacksEndFlowWithServerError() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)

        var flow = startFlow(adapter)
        assertTrue(adapter.handleCallbackUrl("myapp://cb?status=error&data=x&message=Access%20denied"))
        var error = awaitError(flow, WebAuthError.ServerError::class.java)
        assertEquals("error", error.errorCode)
        assertEquals("OAuth server error: Access denied", error.message)

        flow = startFlow(adapter)
        assertTrue(adapter.handleCallbackUrl("myapp://cb#error=access_denied&error_description=User%20refused"))
        error = awaitError(flow, WebAuthError.ServerError::class.java)
        assertEquals("access_denied", error.errorCode)
        assertEquals("OAuth server error: User refused", error.message)

        flow = startFlow(adapter)
        assertTrue(adapter.handleCallbackUrl("myapp://cb?error=access_denied&state=s3"))
        error = awaitError(flow, WebAuthError.ServerError::class.java)
        assertEquals("access_denied", error.errorCode)
    }

    /**
     * Each rejected callback returns false and leaves the flow active: no flow started yet,
     * another scheme, no token key, a six-digit number, an unparseable URL. Scheme matching
     * ignores case (MyApp matches myapp), and once the flow ends, callbacks are refused.
     */
    @Test
    fun callbacksThatDoNotFinishLeaveFlowWaiting() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)
        assertFalse(adapter.handleCallbackUrl("myapp://cb?code=BeforeStart1"))

        val flow = startFlow(adapter)
        assertFalse(adapter.handleCallbackUrl("otherapp://cb?code=WrongScheme1"))
        assertFalse(adapter.handleCallbackUrl("myapp://cb?foo=bar"))
        assertFalse(adapter.handleCallbackUrl("myapp://cb?code=123456"))
        assertFalse(adapter.handleCallbackUrl("myapp://cb?x={bad"))
        assertTrue(flow.isActive)

        assertTrue(adapter.handleCallbackUrl("MyApp://cb?code=Finally12"))
        assertEquals("Finally12", flow.await().authCode)
        assertFalse(adapter.handleCallbackUrl("myapp://cb?code=AfterEnd12"))
    }

    /**
     * cancel fails the waiting flow with Cancelled. A second start also cancels the first flow and
     * replaces its scheme, so myapp is then refused and second accepted.
     */
    @Test
    fun cancelAndNewStartEndWaitingFlowAsCancelled() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)

        val cancelled = startFlow(adapter)
        adapter.cancel()
        val error = awaitError(cancelled, WebAuthError.Cancelled::class.java)
        assertEquals("AUTH_CANCELLED", error.errorCode)
        assertEquals("Authentication was cancelled", error.message)

        val first = startFlow(adapter)
        val second = startFlow(adapter, scheme = "second")
        awaitError(first, WebAuthError.Cancelled::class.java)
        assertFalse(adapter.handleCallbackUrl("myapp://cb?code=FirstScheme1"))
        assertTrue(adapter.handleCallbackUrl("second://cb?code=SecondFlow1"))
        assertEquals("SecondFlow1", second.await().authCode)
    }

    /**
     * A timeoutMillis of 50 fails the flow with Timeout, and callbacks after that are refused. A
     * timeoutMillis of 0 waits with no limit, so the flow is still active after 200 ms.
     */
    @Test
    fun timeoutEndsFlowAndZeroWaitsOn() = runBlocking {
        val timed = CustomTabsWebAuthAdapter(fallbackContext = app, config = WebAuthConfig(timeoutMillis = 50))
        val error = awaitError(startFlow(timed), WebAuthError.Timeout::class.java)
        assertEquals("TIMEOUT", error.errorCode)
        assertEquals("Authentication timed out", error.message)
        assertFalse(timed.handleCallbackUrl("myapp://cb?code=TooLate123"))

        val untimed = CustomTabsWebAuthAdapter(fallbackContext = app, config = WebAuthConfig(timeoutMillis = 0))
        val flow = startFlow(untimed)
        delay(200)
        assertTrue(flow.isActive)
        assertTrue(untimed.handleCallbackUrl("myapp://cb?code=InTime1234"))
        assertEquals("InTime1234", flow.await().authCode)
    }

    /**
     * A resume without a callback cancels the flow only after a grace delay: the flow is still
     * active right after the listeners fire. A callback inside that delay wins, and afterwards no
     * listener is left registered.
     */
    @Test
    fun returnToAppWithoutCallbackCancelsAfterGraceDelay() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val provider = TestActivityProvider(activity)
        val adapter = CustomTabsWebAuthAdapter(provider)

        val cancelled = startFlow(adapter)
        // Calls each registered listener as the adapter would see the user come back to the
        // Activity.
        provider.listeners.forEach { it(activity) }
        assertTrue(cancelled.isActive)
        awaitError(cancelled, WebAuthError.Cancelled::class.java)

        val completed = startFlow(adapter)
        provider.listeners.forEach { it(activity) }
        assertTrue(adapter.handleCallbackUrl("myapp://cb?code=CameFirst1"))
        assertEquals("CameFirst1", completed.await().authCode)
        assertTrue(provider.listeners.isEmpty())
    }

    /**
     * A URL without a scheme and a blank callback scheme give InvalidUrl. No Activity and no
     * fallback give PresentationFailed. An exception from SecureBrowserOpenUrl becomes Unknown,
     * with that exception as cause and its message in the text. After each failure no flow is
     * waiting.
     */
    @Test
    fun badInputFailsStart() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)
        val noScheme = awaitError(flow { adapter.start("example.com/auth", "myapp") }, WebAuthError.InvalidUrl::class.java)
        assertEquals("INVALID_URL", noScheme.errorCode)
        assertEquals("Invalid URL: example.com/auth", noScheme.message)
        awaitError(startFlow(adapter, scheme = " "), WebAuthError.InvalidUrl::class.java)

        val unpresentable = CustomTabsWebAuthAdapter(TestActivityProvider())
        val presentation = awaitError(startFlow(unpresentable), WebAuthError.PresentationFailed::class.java)
        assertEquals("PRESENTATION_FAILED", presentation.errorCode)
        assertEquals("Authentication UI could not be presented", presentation.message)
        assertFalse(unpresentable.handleCallbackUrl("myapp://cb?code=NoFlow1234"))

        val failure = IllegalStateException("no browser")
        val broken = CustomTabsWebAuthAdapter(
            fallbackContext = app,
            secureBrowserOpenUrl = SecureBrowserOpenUrl { throw failure },
        )
        val unknown = awaitError(startFlow(broken), WebAuthError.Unknown::class.java)
        assertEquals("UNKNOWN_ERROR", unknown.errorCode)
        assertEquals("Unknown error: no browser", unknown.message)
        assertSame(failure, unknown.cause)
        assertFalse(broken.handleCallbackUrl("myapp://cb?code=NoFlow1234"))
    }

    /**
     * From a config passed to start, only prefersEphemeralSession is used. timeoutMillis of 1 does
     * not apply, so a callback 100 ms later still completes.
     */
    @Test
    fun startWithConfigTakesOnlyEphemeralFlagFromIt() = runBlocking {
        val adapter = CustomTabsWebAuthAdapter(fallbackContext = app)
        val given = WebAuthConfig(prefersEphemeralSession = false, timeoutMillis = 1)
        val flow = flow { adapter.start(url, "myapp", given) }
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)

        delay(100)
        assertTrue(adapter.handleCallbackUrl("myapp://cb?code=NotTimedOut"))
        assertEquals("NotTimedOut", flow.await().authCode)
    }

    /**
     * The first non-blank of authCode, idToken and accessToken wins; " " and "" are skipped, and
     * null comes back when all are absent.
     */
    @Test
    fun exchangeTokenPrefersAuthCodeThenIdTokenThenAccessToken() {
        val result = WebAuthResult(callbackUrl = "myapp://cb", authCode = "C1", idToken = "I1", accessToken = "A1")
        assertEquals("C1", result.getExchangeToken())
        assertEquals("I1", result.copy(authCode = " ").getExchangeToken())
        assertEquals("A1", result.copy(authCode = null, idToken = "").getExchangeToken())
        assertNull(WebAuthResult(callbackUrl = "myapp://cb").getExchangeToken())
    }
}
