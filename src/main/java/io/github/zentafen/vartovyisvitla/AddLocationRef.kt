package io.github.zentafen.vartovyisvitla

import io.github.zentafen.vartovyisvitla.data.Location
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to AppViewModel.add; invoke throws ClassCastException unless
 * receiver is an AppViewModel.
 */
private class AddLocationRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "add", "add(Lio/github/zentafen/vartovyisvitla/data/Location;)V", 0,
), Function1<Location, Unit> {
    override fun invoke(location: Location) {
        (receiver as AppViewModel).add(location)
    }
}
