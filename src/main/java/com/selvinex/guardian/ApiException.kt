package com.selvinex.guardian

/**
 * A failed server call: a machine-readable [code], a message fit to show, and the HTTP [status]
 * (0 when no response came back).
 */
class ApiException(val code: String, override val message: String, val status: Int) : Exception(message)
