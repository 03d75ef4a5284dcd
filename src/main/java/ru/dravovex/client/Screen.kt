package ru.dravovex.client

/** Экраны приложения. */
enum class Screen { LOGIN, MAIN, SPLIT, LOG }
