package com.selvinex.guardian

/**
 * A routine's label and deadline (expected slot start), carried over to prefill arming.
 */
internal data class RoutinePrefill(val name: String, val deadlineMs: Long)
