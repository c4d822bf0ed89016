/*
 * Calls WebAuthCallbackParser.extractResult directly on callback URLs, without Android or
 * coroutines. The tests check which encodings of the data envelope are decoded, which keys win,
 * which values are rejected as tokens, and which inputs throw which WebAuthError subtype.
 */
package io.galdator.crossxwebkit

import java.net.URLEncoder
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WebAuthCallbackParserTest {
    /**
     * Three dot-separated segments, the shape the parser treats as an ID token.
     */
    private val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ1MSJ9.c2ln"

    private fun parse(url: String) = WebAuthCallbackParser.extractResult(url)

    /**
     * Form-encodes text; applying it twice gives the double encoding the first envelope case
     * needs.
     */
    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    @Test
    fun envelopeDataFormsAndFallbacks() {
        val json = """{"authCode":"JsonCode1","state":"inner"}"""
        // Twice URL-encoded JSON, once URL-encoded JSON, and JSON in Base64 all give the code.
        assertEquals("JsonCode1", parse("myapp://cb?status=success&data=${encode(encode(json))}").authCode)
        assertEquals("JsonCode1", parse("myapp://cb?status=success&data=${encode(json)}").authCode)
        val base64 = Base64.getEncoder().encodeToString(json.toByteArray())
        // The state inside the decoded JSON, inner, wins over the query's state, outer.
        assertEquals("inner", parse("myapp://cb?data=${encode(base64)}&state=outer").state)

        // A JWT in data, raw or in Base64, is the ID token; the query's state is the fallback.
        val raw = parse("myapp://cb?status=success&data=$jwt&state=s9")
        assertEquals(jwt, raw.idToken)
        assertEquals("s9", raw.state)
        val wrapped = Base64.getUrlEncoder().encodeToString(jwt.toByteArray())
        // Unlike the adapter test, this Base64 is url-safe with padding kept; it is still
        // recognised.
        assertEquals(jwt, parse("myapp://cb?data=$wrapped").idToken)

        // A JWT string in a JSON "data" replaces the ID-token keys.
        val nested = """{"id_token":"OtherId","data":"$jwt","code":"Nested123"}"""
        val replaced = parse("myapp://cb?data=${encode(nested)}")
        assertEquals(jwt, replaced.idToken)
        assertEquals("Nested123", replaced.authCode)

        // Data that yields nothing falls through to the plain pairs, and so does fail without data.
        assertEquals("PlainCode1", parse("myapp://cb?status=success&data=%25%25&code=PlainCode1").authCode)
        assertEquals("PlainCode2", parse("myapp://cb?status=fail&code=PlainCode2").authCode)
    }

    @Test
    fun keyPrioritiesAndExchangeTokenFilter() {
        // exchangeToken is taken over code and token for authCode, and the camelCase accessToken
        // and idToken keys are read.
        val result = parse("myapp://cb?code=CodeValue1&exchangeToken=Exchange1&token=T1&accessToken=A1&idToken=I1")
        assertEquals("Exchange1", result.authCode)
        assertEquals("A1", result.accessToken)
        assertEquals("I1", result.idToken)

        // Status words and numbers of six digits or fewer are not tokens; a longer number is.
        val shortCode = parse("myapp://cb?code=123456&state=s1")
        assertNull(shortCode.authCode)
        assertEquals("s1", shortCode.state)
        assertNull(parse("myapp://cb?code=success&state=s1").authCode)
        // Seven digits is past the six-digit limit, so the value is kept as a code.
        assertEquals("1234567", parse("myapp://cb?code=1234567").authCode)
    }

    @Test
    fun fragmentAndEmbeddedJson() {
        // Keys in the fragment are found even though the query holds only an unrelated pair.
        val fragment = parse("myapp://cb?unrelated=1#access_token=AT1&state=s3")
        assertEquals("AT1", fragment.accessToken)
        assertEquals("s3", fragment.state)

        // JSON percent-encoded into the path is parsed too; exchange_token inside the nested data
        // object becomes authCode.
        val embedded = parse("myapp://cb/${encode("""{"data":{"exchange_token":"Embedded1","email":"e@x.y"}}""")}")
        assertEquals("Embedded1", embedded.authCode)
        assertEquals("e@x.y", embedded.email)
    }

    @Test
    fun errorPaths() {
        val fromQuery = assertThrows(WebAuthError.ServerError::class.java) {
            // Bad%2520request is decoded twice to Bad request, and the status value fail becomes
            // errorCode.
            parse("myapp://cb?status=fail&data=x&error=Bad%2520request")
        }
        assertEquals("fail", fromQuery.errorCode)
        assertEquals("OAuth server error: Bad request", fromQuery.message)

        val fromFragment = assertThrows(WebAuthError.ServerError::class.java) { parse("myapp://cb#error=server_error") }
        assertEquals("server_error", fromFragment.errorCode)
        assertEquals("OAuth server error: server_error", fromFragment.message)

        // An unparseable URL throws InvalidCallbackUrl with the full URL in the message; the
        // adapter test shows handleCallbackUrl returning false for this same URL.
        val invalid = assertThrows(WebAuthError.InvalidCallbackUrl::class.java) { parse("myapp://cb?x={bad") }
        assertEquals("INVALID_CALLBACK_URL", invalid.errorCode)
        assertEquals("Invalid callback URL: myapp://cb?x={bad", invalid.message)

        // A callback with no recognised key throws NoToken instead of returning an empty result.
        val none = assertThrows(WebAuthError.NoToken::class.java) { parse("myapp://cb?foo=bar") }
        assertEquals("NO_TOKEN", none.errorCode)
        assertEquals("No token found in the response", none.message)
    }
}
