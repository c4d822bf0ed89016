/*
 * Opens a URL in a Chrome Custom Tab from an injectable factory, which by default builds a tab
 * without share, bookmark or download actions. A fresh intent is built on every call.
 */
package io.galdator.crossxwebkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Helper for opening URLs in Chrome Custom Tabs.
 */
class SecureBrowserOpenUrl(
    private val customTabsIntentFactory: () -> CustomTabsIntent = Companion::defaultCustomTabsIntent,
) {
    fun openUrl(context: Context, url: String) {
        val intent = customTabsIntentFactory()
        // Starting an activity from a context that is not an Activity, such as an application
        // context, needs FLAG_ACTIVITY_NEW_TASK because there is no existing task to launch into.
        if (context !is Activity) {
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.launchUrl(context, Uri.parse(url))
    }

    companion object {
        /** Custom Tab without share, bookmark or download actions. */
        fun defaultCustomTabsIntent(): CustomTabsIntent =
            CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setBookmarksButtonEnabled(false)
                .setDownloadButtonEnabled(false)
                .build()
    }
}
