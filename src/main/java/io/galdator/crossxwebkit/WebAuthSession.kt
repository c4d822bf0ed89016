/*
 * Declares a single-method hook that runs a platform authentication flow and returns its result.
 * Its cancel does nothing unless overridden, and an extension fills in the ephemeral-session flag.
 */
package io.galdator.crossxwebkit

/**
 * Session hook used by [WebAuth] to run the platform authentication flow.
 */
internal fun interface WebAuthSession {
    suspend fun start(
        url: String,
        callbackScheme: String,
        prefersEphemeralSession: Boolean,
    ): WebAuthResult

    fun cancel() {}
}

// Starts a session that prefers an ephemeral browser session.
internal suspend fun WebAuthSession.start(
    url: String,
    callbackScheme: String,
): WebAuthResult = start(
    url = url,
    callbackScheme = callbackScheme,
    prefersEphemeralSession = true,
)
