package io.github.zentafen.vartovyisvitla

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps AppViewModel.refreshRegion as a one-argument function bound to receiver.
 */
private class RefreshRegionRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "refreshRegion", "refreshRegion(Ljava/lang/String;)V", 0,
), Function1<String, Unit> {
    override fun invoke(region: String) {
        (receiver as AppViewModel).refreshRegion(region)
    }
}
