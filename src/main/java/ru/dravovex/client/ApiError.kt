/*
 * Exception carrying a message and an unauthorized flag, false unless set.
 */
package ru.dravovex.client

class ApiError(msg: String, val unauthorized: Boolean = false) : Exception(msg)
