/*
 * Holds per-call web authentication options. The defaults are an ephemeral session, no title and a
 * 300,000 ms (five-minute) timeout.
 */
package io.galdator.crossxwebkit

/** Optional per-call configuration for the web authentication UI. */
data class WebAuthConfig(
    /** Whether an ephemeral browser session is preferred. */
    val prefersEphemeralSession: Boolean = true,
    /** Optional title or context hint for the presenting UI. */
    val presentationContextTitle: String? = null,
    /** Timeout in milliseconds. */
    val timeoutMillis: Long = 300_000,
) {
    companion object {
        val default = WebAuthConfig()
    }
}
