/*
 * Defines the closed set of web authentication failures, each with a string error code and a
 * lazily built message, so callers can match exhaustively on the subclasses.
 */
package io.galdator.crossxwebkit

/** Structured error model for [WebAuth]. */
sealed class WebAuthError(
    val errorCode: String,
    private val messageProvider: () -> String,
    override val cause: Throwable? = null,
) : RuntimeException(null, cause) {
    data object Cancelled : WebAuthError("AUTH_CANCELLED", { "Authentication was cancelled" })

    data object PresentationFailed : WebAuthError(
        "PRESENTATION_FAILED",
        { "Authentication UI could not be presented" },
    )

    data object Timeout : WebAuthError("TIMEOUT", { "Authentication timed out" })

    class InvalidUrl(url: String) : WebAuthError("INVALID_URL", { "Invalid URL: $url" })

    class InvalidCallbackUrl(url: String) : WebAuthError("INVALID_CALLBACK_URL", { "Invalid callback URL: $url" })

    /**
     * Unlike the other cases, the error code here comes from the caller, so it varies per
     * instance.
     */
    class ServerError(errorCode: String, errorMessage: String) : WebAuthError(errorCode, { "OAuth server error: $errorMessage" })

    data object NoToken : WebAuthError("NO_TOKEN", { "No token found in the response" })

    class Unknown(cause: Throwable) : WebAuthError(
        "UNKNOWN_ERROR",
        { "Unknown error: ${cause.message ?: ""}" },
        cause,
    )

    /**
     * RuntimeException gets a null message, so this override supplies it by calling the provider
     * on each read.
     */
    override val message: String
        get() = messageProvider()
}
