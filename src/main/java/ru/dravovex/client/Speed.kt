/*
 * Pairs the rx and tx counts into one immutable value compared by content.
 */
package ru.dravovex.client

data class Speed(val rx: Long, val tx: Long)
