package ru.dravovex.client

/** Тариф для покупки. */
data class Price(
    val spec: String,
    val title: String,
    val price: Int,
)
