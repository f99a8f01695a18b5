package io.github.zentafen.vartovyisvitla

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls AppViewModel.openSection on the bound receiver, passing the section unchanged.
 */
private class OpenSectionRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AppViewModel::class.java,
    "openSection", "openSection(Ljava/lang/String;)V", 0,
), Function1<String, Unit> {
    override fun invoke(section: String) {
        (receiver as AppViewModel).openSection(section)
    }
}
