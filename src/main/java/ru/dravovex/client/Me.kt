package ru.dravovex.client

/** Состояние аккаунта. */
data class Me(
    val phone: String,
    val telegram: Boolean,
    val pending: Boolean,
    val trialAvailable: Boolean,
    val trialNote: String = "",
    val devices: List<Device>,
    val maxDevices: Int,
    val prices: List<Price>,
    val now: Long,
    val servers: List<String> = emptyList(),
    val hosts: List<String> = emptyList(),
    val tgSni: Map<String, String> = emptyMap(),
)
