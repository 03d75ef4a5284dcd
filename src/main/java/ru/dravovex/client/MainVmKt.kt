package ru.dravovex.client

// Адрес для проверки доступа в сеть (ожидается ответ 204).
private const val PROBE_URL = "https://www.gstatic.com/generate_204"

/**
 * Top-level flag that starts false and is never reset in this file.
 */
internal var autoDone = false
