package com.selvinex.guardian

import androidx.compose.runtime.DisposableEffectResult

/** A [DisposableEffectResult] that does nothing. */
class EmptyDisposable : DisposableEffectResult { override fun dispose() {} }
