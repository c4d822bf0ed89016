/*
 * Debug logging for the library: the message is built and written to android.util.Log only when
 * BuildConfig.DEBUG is true.
 */
package io.galdator.crossxwebkit

internal object Log {
    fun d(tag: String, message: () -> String) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, message())
        }
    }
}
