/*
 * Turns a web sign-in callback URL into a WebAuthResult by searching for tokens, user details and
 * state in several places, in a fixed order. The query string comes first: a status/data envelope,
 * then plain key/value pairs. The URL fragment comes next, and last any JSON object found in the
 * fully decoded URL. Every candidate source passes through the same JSON or map extractors, which
 * return null when nothing usable is present, so the caller moves on to the next source. Error
 * statuses in the query or fragment throw WebAuthError instead of returning a result.
 */
package io.galdator.crossxwebkit

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal object WebAuthCallbackParser {
    private val json = Json { ignoreUnknownKeys = true }
    private val idTokenKeys = listOf("id_token", "idToken")
    private val accessTokenKeys = listOf("accessToken", "access_token", "token", "jwt")
    /**
     * For every key list, the first key with a non-blank value wins, so order sets priority; for
     * example, "exchangeToken" beats "code" when both are present.
     */
    private val exchangeTokenKeys = listOf(
        "exchangeToken", "exchange_token",
        "authCode", "auth_code",
        "firebaseToken", "firebase_token",
        "firebaseIdToken", "firebase_id_token",
        "code"
    )

    /**
     * Throws InvalidCallbackUrl when the string cannot be parsed as a URI, and NoToken when no
     * source yields a result.
     */
    fun extractResult(callbackUrl: String): WebAuthResult {
        val uri = runCatching { URI(callbackUrl) }.getOrElse {
            throw WebAuthError.InvalidCallbackUrl(callbackUrl)
        }

        val queryParams = parseQuery(uri.rawQuery)
        if (queryParams.isNotEmpty()) {
            val status = queryParams["status"]
            val data = queryParams["data"]
            // The status check applies only when "data" is non-blank. For example, "?status=fail"
            // with no data is not an error and falls through to map extraction.
            if (!data.isNullOrBlank()) {
                if (status == "fail" || status == "error") {
                    throw WebAuthError.ServerError(
                        errorCode = status ?: "error",
                        errorMessage = tryDecode(queryParams["message"] ?: queryParams["error"] ?: "Unknown error")
                    )
                }

                // A data value that yields nothing is not final: the same query pairs are still
                // tried as a flat map below.
                extractResultFromData(callbackUrl, data, queryParams["state"])?.let { return it }
            }

            queryParams["error"]?.let { error ->
                throw WebAuthError.ServerError(
                    errorCode = error,
                    errorMessage = queryParams["error_description"] ?: error
                )
            }
            extractResultFromMap(callbackUrl, queryParams)?.let { return it }
        }

        // The fragment is only reached when the query is absent or produced no result. Any "error"
        // key there throws, with "error_description" as the message if present.
        uri.rawFragment?.takeIf { it.isNotBlank() }?.let { fragment ->
            val fragmentParams = parseQuery(fragment)
            fragmentParams["error"]?.let { error ->
                throw WebAuthError.ServerError(
                    errorCode = error,
                    errorMessage = fragmentParams["error_description"] ?: error
                )
            }
            extractResultFromMap(callbackUrl, fragmentParams)?.let { return it }
        }

        // Last resort: look for a JSON payload embedded anywhere in the decoded URL
        val decodedUrl = urlDecode(callbackUrl)
        val braceIndex = decodedUrl.indexOf('{')
        if (braceIndex >= 0) {
            val jsonPart = decodedUrl.substring(braceIndex)
            extractResultFromJson(callbackUrl, jsonPart, null)?.let { return it }
        }

        throw WebAuthError.NoToken
    }

    /**
     * parseQuery has already URL-decoded rawData once, so the urlDecode calls here decode a second
     * time. The order is: Base64 then JSON, Base64 then URL-decoded JSON, Base64 JWT, URL-decoded
     * JSON, raw JSON, raw JWT, URL-decoded JWT.
     */
    private fun extractResultFromData(
        callbackUrl: String,
        rawData: String,
        fallbackState: String?
    ): WebAuthResult? {
        // Plain text made only of Base64 characters can decode to garbage. It then fails every
        // check in this block and the raw attempts below still run.
        decodeBase64(rawData)?.let { decodedData ->
            extractResultFromJson(callbackUrl, decodedData, fallbackState)?.let { return it }

            if (decodedData.contains('%')) {
                extractResultFromJson(callbackUrl, urlDecode(decodedData), fallbackState)?.let { return it }
            }

            // A value starting with "eyJ" is taken as a JWT
            if (decodedData.startsWith("eyJ")) {
                return WebAuthResult(
                    callbackUrl = callbackUrl,
                    idToken = decodedData,
                    state = fallbackState
                )
            }
        }

        val decodedRawData = urlDecode(rawData)
        extractResultFromJson(callbackUrl, decodedRawData, fallbackState)?.let { return it }
        extractResultFromJson(callbackUrl, rawData, fallbackState)?.let { return it }

        if (rawData.startsWith("eyJ")) {
            return WebAuthResult(
                callbackUrl = callbackUrl,
                idToken = rawData,
                state = fallbackState
            )
        }

        if (decodedRawData.startsWith("eyJ")) {
            return WebAuthResult(
                callbackUrl = callbackUrl,
                idToken = decodedRawData,
                state = fallbackState
            )
        }

        return null
    }

    private fun extractResultFromJson(callbackUrl: String, jsonString: String, fallbackState: String?): WebAuthResult? {
        // Only a JSON object counts; arrays, primitives and invalid text all give null.
        val obj = runCatching { json.parseToJsonElement(jsonString).jsonObject }.getOrNull() ?: return null

        val topLevelState = string(obj, "state")?.trim()?.takeIf { it.isNotEmpty() }

        // When "data" is an object, its fields are read first and the top-level fields are the
        // fallback. A string "data" is handled further down.
        val dataObject = obj["data"]?.asObject()
        val nestedState = dataObject?.let { string(it, "state") }?.trim()?.takeIf { it.isNotEmpty() }
        // Values nested in "data" take precedence over top-level ones
        val resolvedState = nestedState ?: topLevelState ?: fallbackState

        // Example: {"code":"A1B2C3D4","data":{"authCode":"X9"}} resolves to "X9", because a usable
        // value in the data object is taken first.
        val exchangeToken = extractExchangeToken(dataObject) ?: extractExchangeToken(obj)
        val idToken = firstNonBlank(dataObject, idTokenKeys) ?: firstNonBlank(obj, idTokenKeys)
        val accessToken = firstNonBlank(dataObject, accessTokenKeys) ?: firstNonBlank(obj, accessTokenKeys)
        val email = dataObject?.let { string(it, "email") } ?: string(obj, "email")
        val userId = dataObject?.let { string(it, "sub") } ?: string(obj, "sub")
        val provider = dataObject?.let { string(it, "provider") } ?: string(obj, "provider")

        // string() yields content only for primitives, so this is set only when "data" is a
        // string, number or boolean, and never when it is an object.
        val dataField = string(obj, "data")?.takeIf { it.isNotBlank() }
        if (dataField != null) {
            // A JWT-looking string in "data" replaces any idToken found under the id-token keys.
            if (dataField.startsWith("eyJ")) {
                return WebAuthResult(
                    callbackUrl = callbackUrl,
                    provider = provider,
                    authCode = exchangeToken,
                    accessToken = accessToken,
                    idToken = dataField,
                    email = email,
                    sub = userId,
                    state = resolvedState
                )
            } else {
                // The inner JSON inherits the state resolved so far as its fallback. If it yields
                // nothing, this level's own fields are still used.
                extractResultFromJson(callbackUrl, dataField, resolvedState)?.let { return it }
            }
        }

        // A result is returned when any single field is present, even if that field is only state.
        if (
            exchangeToken.isNullOrBlank() &&
            idToken.isNullOrBlank() &&
            accessToken.isNullOrBlank() &&
            email.isNullOrBlank() &&
            userId.isNullOrBlank() &&
            provider.isNullOrBlank() &&
            resolvedState.isNullOrBlank()
        ) {
            return null
        }

        return WebAuthResult(
            callbackUrl = callbackUrl,
            provider = provider?.trim()?.takeIf { it.isNotEmpty() },
            authCode = exchangeToken,
            accessToken = accessToken?.trim()?.takeIf { it.isNotEmpty() },
            idToken = idToken?.trim()?.takeIf { it.isNotEmpty() },
            email = email?.trim()?.takeIf { it.isNotEmpty() },
            sub = userId?.trim()?.takeIf { it.isNotEmpty() },
            state = resolvedState
        )
    }

    private fun extractResultFromMap(callbackUrl: String, values: Map<String, String>): WebAuthResult? {
        val exchangeToken = extractExchangeToken(values)
        val idToken = firstNonBlank(values, idTokenKeys)
        val accessToken = firstNonBlank(values, accessTokenKeys)
        // Map values are already URL-decoded by parseQuery; here they are only trimmed, and blanks
        // become null.
        val email = values["email"]?.trim()?.takeIf { it.isNotEmpty() }
        val userId = values["sub"]?.trim()?.takeIf { it.isNotEmpty() }
        val provider = values["provider"]?.trim()?.takeIf { it.isNotEmpty() }
        val state = values["state"]?.trim()?.takeIf { it.isNotEmpty() }

        if (
            exchangeToken == null &&
            idToken == null &&
            accessToken == null &&
            email == null &&
            userId == null &&
            provider == null &&
            state == null
        ) {
            return null
        }

        return WebAuthResult(
            callbackUrl = callbackUrl,
            provider = provider,
            authCode = exchangeToken,
            accessToken = accessToken,
            idToken = idToken,
            email = email,
            sub = userId,
            state = state
        )
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Pairs with no '=' or an empty key are dropped. Keys are not decoded. The value is split
        // at the first '=', so "data=ab==" keeps "ab==". If a key repeats, toMap keeps the last
        // value.
        return raw.split("&").mapNotNull { pair ->
            val index = pair.indexOf('=')
            if (index <= 0) return@mapNotNull null
            val key = pair.substring(0, index)
            val value = pair.substring(index + 1)
            key to urlDecode(value)
        }.toMap()
    }

    // Accepts both URL-safe and standard Base64, with or without padding
    private fun decodeBase64(input: String): String? {
        return runCatching {
            // Maps the URL-safe alphabet onto the standard one, then pads. Example: a length of 10
            // leaves 2, so "==" is appended. A length of 4n+1 cannot decode, and any decode
            // failure gives null.
            var normalized = input.replace('-', '+').replace('_', '/')
            val paddingNeed = normalized.length % 4
            if (paddingNeed > 0) {
                normalized += "=".repeat(4 - paddingNeed)
            }
            String(Base64.getDecoder().decode(normalized), Charsets.UTF_8)
        }.getOrNull()
    }

    private fun tryDecode(input: String): String {
        // URL decoding is used only if it changed the text. Otherwise Base64 is tried, kept only
        // when it decodes to readable text, and the original text is returned if neither applies.
        return urlDecode(input).takeIf { it != input }
            ?: decodeBase64(input)?.takeIf { decoded -> decoded.none { it == '\uFFFD' || it.isISOControl() } }
            ?: input
    }

    private fun string(obj: JsonObject, key: String): String? {
        // Returns null for a missing key, a nested object or array, or a JSON null. Numbers and
        // booleans come back as their text.
        return (obj[key] as? JsonPrimitive)?.contentOrNull
    }

    private fun firstNonBlank(obj: JsonObject?, keys: List<String>): String? {
        // This overload takes a nullable object so callers can pass an absent data object
        // directly.
        obj ?: return null
        keys.forEach { key ->
            string(obj, key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun firstNonBlank(values: Map<String, String>, keys: List<String>): String? {
        keys.forEach { key ->
            values[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun extractExchangeToken(obj: JsonObject?): String? {
        return sanitizeExchangeToken(firstNonBlank(obj, exchangeTokenKeys))
    }

    private fun extractExchangeToken(values: Map<String, String>): String? {
        return sanitizeExchangeToken(firstNonBlank(values, exchangeTokenKeys))
    }

    // Status words and short numeric codes are not treated as exchange tokens
    private fun sanitizeExchangeToken(value: String?): String? {
        val token = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (token.equals("success", ignoreCase = true) || token.equals("error", ignoreCase = true)) {
            return null
        }
        // Example: "123456" is rejected, while "1234567" and "12a4" are kept.
        if (token.all { it.isDigit() } && token.length <= 6) {
            return null
        }
        return token
    }

    private fun urlDecode(input: String): String {
        // URLDecoder also turns '+' into a space. A malformed percent escape throws, and the input
        // is then returned unchanged.
        return runCatching { URLDecoder.decode(input, Charsets.UTF_8.name()) }.getOrDefault(input)
    }

    private fun JsonElement.asObject(): JsonObject? = this as? JsonObject
}
