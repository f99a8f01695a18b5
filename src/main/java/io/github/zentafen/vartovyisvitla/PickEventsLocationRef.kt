package io.github.zentafen.vartovyisvitla

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to AppViewModel.pickEventsLocation; the name and signature strings must match that
 * method.
 */
private class PickEventsLocationRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "pickEventsLocation", "pickEventsLocation(Ljava/lang/String;)V", 0,
), Function1<String, Unit> {
    override fun invoke(location: String) {
        (receiver as AppViewModel).pickEventsLocation(location)
    }
}
