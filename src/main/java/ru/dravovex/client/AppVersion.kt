/*
 * Release record: version code, name, minimum code, download URL, SHA-256, size, changes.
 */
package ru.dravovex.client

data class AppVersion(
    val code: Int,
    val name: String,
    val minCode: Int,
    val url: String,
    val sha256: String,
    val size: Long,
    val changes: String,
)
