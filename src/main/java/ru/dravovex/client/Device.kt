/*
 * Holds one device record as an immutable value; expiresAt may be null.
 */
package ru.dravovex.client

/**
 * Equality, hashCode and copy cover all six constructor fields.
 */
data class Device(
    val id: Int,
    val name: String,
    val kind: String,
    val active: Boolean,
    val status: String,
    val expiresAt: Long?,
)
