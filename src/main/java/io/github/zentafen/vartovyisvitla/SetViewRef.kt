package io.github.zentafen.vartovyisvitla

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.setView; the signature string must match its parameter.
 */
private class SetViewRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "setView", "setView(Ljava/lang/String;)V", 0,
), Function1<String, Unit> {
    override fun invoke(view: String) {
        (receiver as AppViewModel).setView(view)
    }
}
