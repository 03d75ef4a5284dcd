/*
 * Lists connection protocols with a display title, an optional link name and a hint.
 */
package ru.dravovex.client

/** Протоколы подключения. */
enum class Proto(val title: String, val linkName: String?, val hint: String) {
    AWG("AmneziaWG", null, "Быстрый, по умолчанию"),
}
