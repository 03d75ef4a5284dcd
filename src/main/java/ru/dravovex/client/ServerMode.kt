/*
 * Lists the three server-address choices, each with a display title and an explanatory hint.
 */
package ru.dravovex.client

/** Какой адрес сервера использовать. */
enum class ServerMode(val title: String, val hint: String) {
    AUTO("Авто", "Основной адрес, при недоступности — резервный"),
    MAIN("Только основной", "Без переключения на резерв"),
    RESERVE("Только резервный", "Если основной адрес у вас заблокирован"),
}
