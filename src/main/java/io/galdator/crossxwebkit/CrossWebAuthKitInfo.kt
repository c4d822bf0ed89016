package io.galdator.crossxwebkit

/**
 * Metadata for the installed CrossWebKit build.
 */
object CrossWebAuthKitInfo {
    /**
     * Public semantic version for the installed CrossWebKit artifact.
     */
    const val version: String = "1.0.0"
}
