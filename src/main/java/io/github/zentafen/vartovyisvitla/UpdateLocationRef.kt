package io.github.zentafen.vartovyisvitla

import io.github.zentafen.vartovyisvitla.data.Location
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.update; receiver must be an AppViewModel or invoke throws.
 */
private class UpdateLocationRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "update", "update(Lio/github/zentafen/vartovyisvitla/data/Location;)V", 0,
), Function1<Location, Unit> {
    override fun invoke(location: Location) {
        (receiver as AppViewModel).update(location)
    }
}
