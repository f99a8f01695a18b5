package io.github.zentafen.vartovyisvitla

import io.github.zentafen.vartovyisvitla.data.Location
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.remove; invoke casts receiver, so it must be an AppViewModel.
 */
private class RemoveLocationRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "remove", "remove(Lio/github/zentafen/vartovyisvitla/data/Location;)V", 0,
), Function1<Location, Unit> {
    override fun invoke(location: Location) {
        (receiver as AppViewModel).remove(location)
    }
}
