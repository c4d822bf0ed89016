package io.galdator.crossxwebkit

import android.app.Activity

/**
 * Provides the Activity used to present browser-based authentication UI.
 */
fun interface ActivityProvider {
    /**
     * Returns the Activity that should host browser-based authentication UI.
     */
    fun currentActivity(): Activity?

    /**
     * Registers a callback that fires when an Activity resumes after external browser presentation.
     *
     * Implementations can use this to drive cancellation for browsers that return the user to the app
     * instead of delivering a callback URL.
     */
    fun addOnActivityResumedListener(listener: (Activity) -> Unit) {}

    /**
     * Removes a previously-registered Activity resume callback.
     */
    fun removeOnActivityResumedListener(listener: (Activity) -> Unit) {}
}
