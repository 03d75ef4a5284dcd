/*
 * Lists the app's three tabs, each carrying its Russian title.
 */
package ru.dravovex.client

enum class Tab(val title: String) {
    CONNECT("Подключение"),
    PLAN("Подписка"),
    SETTINGS("Настройки"),
}
