package io.galdator.crossxwebkit

/**
 * Normalized payload from the completed authentication session.
 */
data class WebAuthResult(
    /** The full callback URL that completed the authentication. */
    val callbackUrl: String,
    /** Optional OAuth/identity provider name, when the callback declares one. */
    val provider: String? = null,
    /** OAuth authorization code returned by the callback, if present. */
    val authCode: String? = null,
    /** OAuth access token returned by the callback, if present. */
    val accessToken: String? = null,
    /** OIDC ID token returned by the callback, if present. */
    val idToken: String? = null,
    /** Email returned by the provider callback, when available. */
    val email: String? = null,
    /** Provider subject identifier, when available. */
    val sub: String? = null,
    /** Original OAuth state parameter, if present. */
    val state: String? = null,
) {
    /** Returns the preferred OAuth output to exchange: auth code, then ID token, then access token. */
    fun getExchangeToken(): String? =
        authCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: idToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: accessToken?.trim()?.takeIf { it.isNotEmpty() }
}
