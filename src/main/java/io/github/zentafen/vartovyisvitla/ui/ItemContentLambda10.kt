package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import io.github.zentafen.vartovyisvitla.data.RegionData

import java.time.LocalDateTime

/**
 * Renders one grid cell for items[index]. A location with an emergency is drawn inside its
 * emergency look; any other location is drawn as a LocationCard. The fields hold the values
 * captured when the grid content was built.
 */
class ItemContentLambda10(
    items: List<io.github.zentafen.vartovyisvitla.data.Location>,
    emergencies: Map<*, *>,
    regions: Map<String, io.github.zentafen.vartovyisvitla.data.RegionData>,
    now: LocalDateTime,
    against: Map<*, *>,
    onStar: Function1<io.github.zentafen.vartovyisvitla.data.Location, Unit>,
    menuFor: MutableState<*>,
    onOpen: Function1<io.github.zentafen.vartovyisvitla.data.Location, Unit>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    private val items: List<io.github.zentafen.vartovyisvitla.data.Location>

    private val emergencies: Map<*, *>

    private val regions: Map<String, io.github.zentafen.vartovyisvitla.data.RegionData>

    private val now: LocalDateTime

    private val against: Map<*, *>

    private val onStar: Function1<io.github.zentafen.vartovyisvitla.data.Location, Unit>

    private val menuFor: MutableState<*>

    private val onOpen: Function1<io.github.zentafen.vartovyisvitla.data.Location, Unit>

    init {
        this.items = items
        this.emergencies = emergencies
        this.regions = regions
        this.now = now
        this.against = against
        this.onStar = onStar
        this.menuFor = menuFor
        this.onOpen = onOpen
    }

    /**
     * changed packs flags for each parameter: the bits under mask 6 describe scope and the bits
     * under mask 48 describe index.
     */
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var changed1: Int
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        changed1 = changed
        // When the caller left scope's bits empty, the composer is asked directly: 4 marks it
        // changed and 2 marks it unchanged. Index is handled the same way with 32 and 16.
        if (changed and 6 == 0) {
            changed1 =
                changed or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            changed1 = changed1 or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless scope and index are both reported unchanged. Otherwise
        // skipToGroupEnd keeps what was emitted last time.
        if (composer.shouldExecute(changed1 and 147 != 146, changed1 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, changed1, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // index must lie within items. An out-of-range index throws IndexOutOfBoundsException.
            val location: io.github.zentafen.vartovyisvitla.data.Location = items[index]
            // Each branch below opens its own replace group with a distinct key. When a location
            // switches between emergency and normal, its slots are replaced rather than reused
            // across branches.
            composer.startReplaceGroup(-940227960)
            sourceInformation(
                composer,
                "CN(location):HomeScreen.kt#owwug4"
            )
            // A non-null emergency selects the emergency branch. emergencyOf is called a second
            // time below to build the look.
            if (io.github.zentafen.vartovyisvitla.data.emergencyOf(location, emergencies as Map<String?, io.github.zentafen.vartovyisvitla.data.EmergencyState>) !== null) {
                composer.startReplaceGroup(-940156165)
                sourceInformation(composer, "170@9505L258,170@9370L393")
                // The look is provided through localEmergencyLook, so everything inside
                // EmergencyContent7 can read it without a parameter.
                CompositionLocalProvider(
                    io.github.zentafen.vartovyisvitla.ui.localEmergencyLook.provides(
                        io.github.zentafen.vartovyisvitla.ui.lookOf(
                            io.github.zentafen.vartovyisvitla.data.emergencyOf(
                                location,
                                emergencies as Map<String?, io.github.zentafen.vartovyisvitla.data.EmergencyState>
                            )
                        )
                    ),
                    rememberComposableLambda(2094120266, true, io.github.zentafen.vartovyisvitla.ui.EmergencyContent7(location, regions, now, onStar, menuFor, onOpen), composer, 54),
                    composer,
                    ProvidedValue.`$stable` or 48
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-939676347)
                sourceInformation(composer, "177@9985L20,178@10066L25,178@10093L20,176@9833L280")
                // region is null when location.region has no entry in regions, and the card
                // receives that null.
                val region: io.github.zentafen.vartovyisvitla.data.RegionData? = regions.get(location.region)
                val time: LocalDateTime = now
                // A location with no entry in against gets an empty list, so the card never
                // receives null shutdowns.
                var shutdowns: List<*>? = against.get(location.id) as List<*>?
                if (shutdowns == null) {
                    shutdowns = emptyList<Any?>()
                }
                sourceInformationMarkerStart(
                    composer,
                    1355166809,
                    "CC(remember):HomeScreen.kt#9igjgp"
                )
                // Each click handler is rebuilt only when its callback or the location changes.
                // Otherwise the same instance is reused, which lets the card skip. The three
                // remembered values are read back in slot order, so their order must stay fixed.
                val invalid: Boolean = (composer.changed(onStar) or composer.changed(location))
                var it: Any? = composer.rememberedValue()
                if (invalid || it === Composer.Empty) {
                    it = io.github.zentafen.vartovyisvitla.ui.StarAction7(onStar, location)
                    composer.updateRememberedValue(it)
                }
                val starClick: Function0<Unit> = it as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(
                    composer,
                    1355169406,
                    "CC(remember):HomeScreen.kt#9igjgp"
                )
                val invalid2: Boolean = (composer.changed(menuFor) or composer.changed(location))
                var it2: Any? = composer.rememberedValue()
                if (invalid2 || it2 === Composer.Empty) {
                    it2 = io.github.zentafen.vartovyisvitla.ui.MenuAction7(location, menuFor)
                    composer.updateRememberedValue(it2)
                }
                val openMenu: Function0<Unit> = it2 as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(
                    composer,
                    1355170265,
                    "CC(remember):HomeScreen.kt#9igjgp"
                )
                val invalid3: Boolean = (composer.changed(onOpen) or composer.changed(location))
                var it3: Any? = composer.rememberedValue()
                if (invalid3 || it3 === Composer.Empty) {
                    it3 = io.github.zentafen.vartovyisvitla.ui.OpenAction7(onOpen, location)
                    composer.updateRememberedValue(it3)
                }
                val openClick: Function0<Unit> = it3 as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                // The stability of RegionData is passed in the change mask for the region
                // argument.
                io.github.zentafen.vartovyisvitla.ui.LocationCard(
                    location,
                    region,
                    time,
                    shutdowns,
                    starClick,
                    openMenu,
                    openClick,
                    composer,
                    RegionData.`$stable` shl 3,
                    0
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the content emitted last time stays as it is.
            composer.skipToGroupEnd()
        }
    }
}
