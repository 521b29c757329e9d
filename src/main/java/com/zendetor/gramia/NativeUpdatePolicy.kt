/*
 * Immutable snapshot of one server update decision that AppUpdateCheckCallback passes to the Play
 * Store update coordinator.
 */
package com.zendetor.gramia

data class NativeUpdatePolicy(
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minimumSupportedVersionCode: Long,
    val priority: Int,
    val title: String,
    val message: String,
    val releaseNotes: String,
    val playStoreUrl: String,
    val fallbackPackageUrl: String,
    val forceUpdate: Boolean
)
