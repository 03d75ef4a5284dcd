package ru.dravovex.client

/** Тариф для покупки. */
data class Price(
    val spec: String,
    val title: String,
    val price: Int,
) {
    /** Цена за 30 дней в копейках; срок тарифа — в spec («90d»). */
    val perMonth: Int
        get() = spec.removeSuffix("d").toIntOrNull()?.takeIf { it > 0 }?.let { (price.toLong() * 30 / it).toInt() } ?: 0
}
