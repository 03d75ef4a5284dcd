/*
 * Value record pairing a package name, display label and system flag.
 */
package ru.dravovex.client

data class AppItem(val pkg: String, val label: String, val system: Boolean)
