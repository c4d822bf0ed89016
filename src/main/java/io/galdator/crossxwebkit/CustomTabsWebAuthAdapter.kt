/*
 * Runs one browser sign-in at a time: start opens the URL and suspends on a CompletableDeferred
 * until handleCallbackUrl, cancel, the timeout or a return to the app without a callback settles
 * it. All shared fields are read and written under one lock, and every way a flow ends clears the
 * deferred, the expected scheme, the resume listener and any delayed cancellation job together.
 * When an ActivityProvider is given, each Activity resume starts a short timer that ends the flow
 * as cancelled unless a callback arrives first. A new start cancels the previous flow, so callers
 * never get two completions.
 */
package io.galdator.crossxwebkit

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Service that presents browser-based authentication flows on Android.
 *
 * The adapter presents a URL via Custom Tabs (or other browser fallback) and waits for the callback
 * to resume the suspending coroutine. Application code can forward callbacks through [handleCallbackUrl]
 * from an exported `Activity` dedicated to the configured URL scheme.
 */
class CustomTabsWebAuthAdapter(
    private val activityProvider: ActivityProvider? = null,
    private val fallbackContext: Context? = null,
    private val config: WebAuthConfig = WebAuthConfig.default,
    private val secureBrowserOpenUrl: SecureBrowserOpenUrl = SecureBrowserOpenUrl(),
) : WebAuthSession {
    /**
     * Guards pending, activeCallbackScheme, onActivityResumedListener and
     * externalReturnCancellationJob; methods ending in Locked expect the caller to hold it
     * already.
     */
    private val lock = ReentrantLock()
    /**
     * With a SupervisorJob, one failed delayed-cancellation coroutine does not cancel the scope or
     * later ones.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null when no flow is in progress; set only by start.
     */
    private var pending: CompletableDeferred<WebAuthResult>? = null
    private var activeCallbackScheme: String? = null
    private var onActivityResumedListener: ((Activity) -> Unit)? = null
    /**
     * At most one delayed cancellation is pending; each new one cancels the last.
     */
    private var externalReturnCancellationJob: Job? = null

    /**
     * Starts the authentication flow.
     *
     * @param url The URL to open in a Custom Tab or browser fallback.
     * @param callbackScheme The custom scheme that should trigger completion.
     * @param prefersEphemeralSession Hint ignored on Android.
     */
    override suspend fun start(
        url: String,
        callbackScheme: String,
        prefersEphemeralSession: Boolean,
    ): WebAuthResult {
        validateUrl(url)
        // The scheme is only checked for blankness here; a blank value is reported through
        // InvalidUrl.
        if (callbackScheme.isBlank()) {
            throw WebAuthError.InvalidUrl(callbackScheme)
        }

        Log.d(TAG) { "Starting auth flow url=$url callbackScheme=$callbackScheme" }
        // Cancel any outstanding attempt to prevent multiple completions.
        cancel()

        val activity = activityProvider?.currentActivity()
        // A live Activity is preferred over fallbackContext for opening the browser.
        val context = activity ?: fallbackContext ?: throw WebAuthError.PresentationFailed

        // The deferred and its scheme are set in one locked step, so handleCallbackUrl never sees
        // one without the other.
        val deferred =
            lock.withLock {
                CompletableDeferred<WebAuthResult>().also {
                    pending = it
                    activeCallbackScheme = callbackScheme
                }
            }

        try {
            // The resume listener is armed before the browser opens, so the app's next resume can
            // start the cancellation timer.
            registerExternalReturnCancellation()
            secureBrowserOpenUrl.openUrl(context, url)
        } catch (throwable: Throwable) {
            // The caller already gets the error from this throw, so the deferred is dropped
            // without being completed.
            clearPending()
            throw WebAuthError.Unknown(throwable)
        }

        return try {
            // A timeoutMillis of zero or less waits with no limit.
            if (config.timeoutMillis > 0) {
                withTimeout(config.timeoutMillis) { deferred.await() }
            } else {
                deferred.await()
            }
        } catch (timeout: TimeoutCancellationException) {
            // Timeout and open failure both clear state without completing the deferred.
            clearPending()
            throw WebAuthError.Timeout
        } catch (cancelled: CancellationException) {
            // A cancelled caller leaves no flow behind for callbacks or the resume listener.
            clearPending()
            throw cancelled
        }
    }

    /**
     * This overload forwards only prefersEphemeralSession from the given config; the timeout still
     * comes from the constructor's config.
     */
    @JvmOverloads
    suspend fun start(
        url: String,
        callbackScheme: String,
        config: WebAuthConfig = this.config,
    ): WebAuthResult =
        start(
            url = url,
            callbackScheme = callbackScheme,
            prefersEphemeralSession = config.prefersEphemeralSession,
        )

    /**
     * Forwards the callback URL returned by the browser to resume the suspended flow.
     *
     * @return `true` if the callback was matched to an active request.
     */
    fun handleCallbackUrl(url: String): Boolean {
        // Returns false without touching the flow if the URL can't be parsed.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val operation = lock.withLock { pending } ?: return false
        if (!operation.isActive) {
            return false
        }

        // Ensure scheme matches the active operation when possible.
        val expectedScheme = lock.withLock { activeCallbackScheme }
        // A missing scheme becomes an empty string, so it never matches; the check ignores case,
        // so "MyApp" matches "myapp".
        val actualScheme =
            uri.scheme
                ?.trim()
                .orEmpty()
        if (expectedScheme != null && !actualScheme.equals(expectedScheme, ignoreCase = true)) {
            Log.d(TAG) { "Ignoring callback with mismatched scheme=$actualScheme" }
            return false
        }

        // NoToken and InvalidCallbackUrl return false and leave the flow waiting, so a later
        // callback can still finish it; a ServerError ends it, and any other error ends it wrapped
        // in Unknown.
        return runCatching { WebAuthCallbackParser.extractResult(url) }
            .fold(
                onSuccess = { result ->
                    resumePending(result)
                    true
                },
                onFailure = { throwable ->
                    when (throwable) {
                        is WebAuthError.ServerError -> {
                            failPending(throwable)
                            true
                        }
                        is WebAuthError.NoToken,
                        is WebAuthError.InvalidCallbackUrl,
                        -> false
                        else -> {
                            failPending(WebAuthError.Unknown(throwable))
                            true
                        }
                    }
                },
            )
    }

    /**
     * Cancels the current pending authentication request, if any.
     *
     * Application code should call this when the app returns to the foreground without a callback.
     */
    override fun cancel() {
        // An awaiting start sees Cancelled; with nothing pending this only resets the fields.
        lock.withLock {
            pending?.takeIf { it.isActive }?.completeExceptionally(WebAuthError.Cancelled)
            pending = null
            activeCallbackScheme = null
            clearExternalReturnCancellationLocked()
        }
    }

    /**
     * Completes only an active deferred and then resets all state like cancel does.
     */
    private fun resumePending(result: WebAuthResult) {
        lock.withLock {
            pending?.takeIf { it.isActive }?.complete(result)
            pending = null
            activeCallbackScheme = null
            clearExternalReturnCancellationLocked()
        }
    }

    private fun failPending(error: Throwable) {
        lock.withLock {
            pending?.takeIf { it.isActive }?.completeExceptionally(error)
            pending = null
            activeCallbackScheme = null
            clearExternalReturnCancellationLocked()
        }
    }

    /**
     * Unlike the methods above, this one never completes the deferred, because start throws to its
     * caller itself.
     */
    private fun clearPending() {
        lock.withLock {
            pending = null
            activeCallbackScheme = null
            clearExternalReturnCancellationLocked()
        }
    }

    private fun registerExternalReturnCancellation() {
        // Without a provider nothing watches for a return to the app; only a callback, the timeout
        // or cancel end the flow.
        val provider = activityProvider ?: return
        lock.withLock {
            // Removing the previous listener first keeps no more than one registered.
            clearExternalReturnCancellationLocked()
            val listener: (Activity) -> Unit = { _ ->
                scheduleExternalReturnCancellation()
            }
            onActivityResumedListener = listener
            provider.addOnActivityResumedListener(listener)
        }
    }

    private fun scheduleExternalReturnCancellation() {
        lock.withLock {
            // A resume after the flow has ended only removes the listener.
            if (pending?.isActive != true) {
                clearExternalReturnCancellationLocked()
                return
            }

            // Each resume restarts the wait, so two resumes 300 ms apart cancel the flow 500 ms
            // after the second one.
            externalReturnCancellationJob?.cancel()
            externalReturnCancellationJob =
                observerScope.launch {
                    // If a callback arrives within the delay, resumePending cancels this job
                    // before it fails the flow.
                    delay(EXTERNAL_RETURN_CANCELLATION_DELAY_MS)
                    failPending(WebAuthError.Cancelled)
                }
        }
    }

    /**
     * Cancels the job and unregisters the listener; because the lock is reentrant, the call from
     * failPending inside the job still works.
     */
    private fun clearExternalReturnCancellationLocked() {
        externalReturnCancellationJob?.cancel()
        externalReturnCancellationJob = null
        val provider = activityProvider
        val listener = onActivityResumedListener
        if (provider != null && listener != null) {
            provider.removeOnActivityResumedListener(listener)
        }
        onActivityResumedListener = null
    }

    private fun validateUrl(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // A URL with no scheme, such as "example.com/auth", is rejected as InvalidUrl.
        if (uri == null || uri.scheme.isNullOrBlank()) {
            throw WebAuthError.InvalidUrl(url)
        }
    }

    private companion object {
        private const val TAG = "CustomTabsWebAuthAdapter"

        // Grace delay before a resumed Activity without a callback is treated as cancellation.
        private const val EXTERNAL_RETURN_CANCELLATION_DELAY_MS = 500L
    }
}
