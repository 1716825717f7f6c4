package com.selvinex.guardian

/** Build flags: this is a release build. */
object BuildConfig {
    const val DEBUG = false
}
