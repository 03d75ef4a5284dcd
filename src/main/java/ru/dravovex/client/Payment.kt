package ru.dravovex.client

/** Платёж. */
data class Payment(val id: String, val url: String, val startedAt: Long)
