package ru.dravovex.client

/**
 * Раздельное туннелирование. ALL = весь трафик в VPN.
 * EXCLUDE = указанные приложения мимо VPN. ONLY = ТОЛЬКО указанные в VPN.
 */
enum class SplitMode {
    ALL,
    EXCLUDE,
    ONLY
}
