package io.github.zentafen.vartovyisvitla

import android.app.Application
import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.zentafen.vartovyisvitla.alerts.AlertStore
import io.github.zentafen.vartovyisvitla.alerts.Checker
import io.github.zentafen.vartovyisvitla.alerts.ManualChecks
import io.github.zentafen.vartovyisvitla.alerts.Reminders
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.townOf
import io.github.zentafen.vartovyisvitla.data.DayLog
import io.github.zentafen.vartovyisvitla.data.FeedStore
import io.github.zentafen.vartovyisvitla.data.Lab
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.Repository
import io.github.zentafen.vartovyisvitla.data.Updates
import io.github.zentafen.vartovyisvitla.data.pickKey
import io.github.zentafen.vartovyisvitla.ui.Intro
import io.github.zentafen.vartovyisvitla.ui.Tab
import io.github.zentafen.vartovyisvitla.ui.parentSection
import io.github.zentafen.vartovyisvitla.widget.Widgets
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// The UI layer: every screen is a pure function of these flows, actions are called from taps.
// Long-lived objects (repository, alerts, day log, feed) come from the Application.
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val app get() = getApplication<App>()

    val repository: Repository get() = app.repository
    val alerts: AlertStore get() = app.alerts
    val dayLog: DayLog get() = app.dayLog
    val feed: FeedStore get() = app.feed

    private val _screen = MutableStateFlow("")
    val screen: StateFlow<String> = _screen
    private val _now = MutableStateFlow(kyivNow())

    val now: StateFlow<LocalDateTime> = _now
    private val _refreshing = MutableStateFlow(false)

    val refreshing: StateFlow<Boolean> = _refreshing

    private val settings = app.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * With no "view" stored, the older "compact" flag decides: true gives "compact", otherwise
     * "full".
     */
    private val _view = MutableStateFlow(
        settings.getString("view", null)
            ?: if (settings.getBoolean("compact", false)) "compact" else "full",
    )
    val view: StateFlow<String> = _view
    fun setView(value: String) {
        _view.value = value
        // apply() writes in the background; the flow already holds the new value.
        settings.edit().putString("view", value).apply()
    }

    private val _batteryRestricted = MutableStateFlow(false)
    val batteryRestricted: StateFlow<Boolean> = _batteryRestricted

    // where Back from the settings screen returns
    private var settingsFrom = ""

    // the settings page to open on
    private val _section = MutableStateFlow("")
    val section: StateFlow<String> = _section

    // the location waiting for a pick
    private val _pickFor = MutableStateFlow("")
    val pickFor: StateFlow<String> = _pickFor

    // the settings page was opened straight to a page: Back leaves settings then,
    // instead of climbing to the parent page
    private var sectionDirect = false

    // the first-run briefing
    private val _intro = MutableStateFlow(false)
    val intro: StateFlow<Boolean> = _intro

    // the events screen's location: the one it was opened for, movable by the picker
    private val _eventsLocation = MutableStateFlow("")

    val eventsLocation: StateFlow<String> = _eventsLocation

    // where the events screen was opened from, so Back from it returns there
    private val _eventsFrom = MutableStateFlow("")

    val eventsFrom: StateFlow<String> = _eventsFrom

    // the screen a detail page was opened from, so its Back returns there
    private var detailFrom = ""

    // the manual-check refusal note to show; cleared by [limitSeen]
    private val _limit = MutableStateFlow("")
    val limit: StateFlow<String> = _limit

    val tomorrowFor = MutableStateFlow("")

    fun showIntro() {
        _intro.value = true
    }

    fun introDone() {
        Intro.seen(app)
        _intro.value = false
    }

    init {
        // Seed a pick for every location's channel that has none recorded yet, with the power
        // the lab picks for it.
        val lab = feed.lab.value
        // Locations whose town does not resolve are skipped, as are keys that already have picks.
        // Nothing is written when all are skipped.
        val placed = repository.locations.value.mapNotNull { location ->
            val picked = townOf(location.region, location.town, location.place, feed.rules)
                ?: return@mapNotNull null
            val group = groupNumber(location.group)
            val key = pickKey(location.region, picked, group)
            if (key in lab.picks) return@mapNotNull null
            key to lab.pickedPower(location.region, picked, group, feed.rules)
        }.toMap()
        if (placed.isNotEmpty()) {
            Journal.info("Main", "channels by the queue kept as they were heard: $placed")
            feed.setLab(lab.copy(picks = lab.picks + placed))
        }

        viewModelScope.launch {
            // ticks the clock every 30 seconds while the app sits open
            while (true) {
                // The loop ends when viewModelScope is cancelled as the view model is cleared.
                delay(30_000)
                _now.value = kyivNow()
            }
        }
    }

    fun openSettings(from: String = "", section: String = "", pickFor: String = "") {
        _pickFor.value = pickFor
        settingsFrom = from
        _section.value = section
        // sectionDirect is true only when a starting page is given.
        sectionDirect = section.isNotEmpty()
        open("settings")
    }

    fun openSection(section: String) {
        _section.value = section
    }

    fun openEvents(from: String) {
        // The origin doubles as the starting location. From a tab it is "", so Back returns home.
        _eventsFrom.value = from
        _eventsLocation.value = from
        open("events")
    }

    fun pickEventsLocation(id: String) {
        _eventsLocation.value = id
    }

    // The tab a screen belongs to. Home is the root itself; a location carries the tab
    // of wherever it was opened from, so its Back and its shell agree.
    fun tabOf(screen: String): Tab = when (screen) {
        "", "add", "locations" -> if (screen == "") Tab.HOME else Tab.LOCATIONS
        "events" -> Tab.EVENTS
        "settings", "log" -> Tab.SETTINGS
        else -> if (detailFrom == "") Tab.HOME else Tab.LOCATIONS
    }

    fun openTab(tab: Tab) {
        _pickFor.value = ""
        settingsFrom = ""
        sectionDirect = false
        _section.value = ""
        // Opening another tab leaves eventsFrom as it was.
        if (tab == Tab.EVENTS) _eventsFrom.value = ""
        open(
            when (tab) {
                Tab.HOME -> ""
                Tab.LOCATIONS -> "locations"
                Tab.EVENTS -> "events"
                Tab.SETTINGS -> "settings"
            },
        )
    }

    fun up() {
        val page = _section.value
        // Unlike back(), this climbs to the parent page even when the page was opened directly.
        if (_screen.value == "settings" && page.isNotEmpty()) _section.value = parentSection(page) else back()
    }

    // Back steps out of an opened settings group first (to its parent page), unless that page
    // was opened directly, and out of the settings screen last.
    fun back() {
        val current = _screen.value
        when {
            current == "log" -> open("settings")
            // A page opened directly skips this branch, so Back leaves settings in one step.
            current == "settings" && _section.value.isNotEmpty() && !sectionDirect -> {
                _section.value = parentSection(_section.value)
            }
            current == "settings" -> {
                val from = settingsFrom
                settingsFrom = ""
                _pickFor.value = ""
                sectionDirect = false
                _section.value = ""
                open(from)
            }
            current == "events" -> {
                val from = _eventsFrom.value
                _eventsFrom.value = ""
                open(from)
            }
            current == "add" -> open("locations")
            current == "locations" -> open("")
            else -> open(detailFrom)
        }
    }

    fun open(screen: String) {
        val from = _screen.value
        // A detail's origin is only recorded when coming from home or the list. Moving from one
        // detail to another keeps the first origin, so Back still returns to home or the list.
        if (screen !in setOf("", "locations", "add", "settings", "log", "events") &&
            (from == "" || from == "locations")
        ) {
            detailFrom = from
        }
        _screen.value = screen
    }

    // Clears the refusal note once it has been seen.
    fun limitSeen() {
        _limit.value = ""
    }

    // The hand-run check behind the button: ManualChecks may refuse it, and the refusal is shown.
    fun refreshByHand() {
        val refusal = ManualChecks.refusal(app)
        if (refusal.isNotEmpty()) {
            Journal.info("Main", "manual check refused: $refusal")
            _limit.value = refusal
            return
        }
        // Only allowed checks are counted; a refused tap is not.
        ManualChecks.count(app)
        refresh("pulled")
    }

    fun refreshIfStale() {
        checkBattery()
        viewModelScope.launch { Updates.daily(app) }
        // Uses the earliest checkedAt over all regions, so a check is skipped only if every region
        // with a time was checked in the last 15 minutes. Regions with no time are ignored; with
        // no times at all, a check always runs.
        val earliest = repository.regions.value.values.mapNotNull { it.checkedAt }.minOrNull()
        if (earliest != null && earliest.isAfter(kyivNow().minusMinutes(15))) {
            Journal.debug("Main", "app opened: checked at $earliest, no new check")
        } else {
            refresh("app opened")
        }
    }

    private fun checkBattery() {
        val pm = app.getSystemService(PowerManager::class.java)
        _batteryRestricted.value = !pm.isIgnoringBatteryOptimizations(app.packageName)
    }

    fun refresh(reason: String) {
        checkBattery()
        // The flag is set before the launch, so a second call before the coroutine starts is
        // turned away. Only one Checker.run is in flight from here at a time.
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                Checker.run(app, reason)
            } finally {
                // Runs on failure and cancellation too, so the refreshing flag cannot stay stuck
                // on. The clock is re-read so screens recompute after the check.
                _now.value = kyivNow()
                _refreshing.value = false
            }
        }
    }

    fun refreshRegion(regionId: String) {
        viewModelScope.launch { repository.refresh(regionId) }
    }

    fun star(location: Location) {
        repository.star(location.id)
        // pinned holds the state before the toggle, so pinned=true logs "unstarred".
        Journal.info("Main", "${location.name}: ${if (location.pinned) "unstarred" else "starred"} for the home screen")
    }

    // The location's channel starts with nothing picked.
    private fun freshPicks(location: Location) {
        val picked = townOf(location.region, location.town, location.place, feed.rules) ?: return
        val key = pickKey(location.region, picked, groupNumber(location.group))
        val lab = feed.lab.value
        Journal.info("Main", "${location.name}: channels of $key start unticked")
        // An empty list replaces any earlier picks for the key. A town that does not resolve
        // leaves picks unchanged.
        feed.setLab(lab.copy(picks = lab.picks + (key to emptyList())))
    }

    fun add(location: Location) {
        // A new location takes the rules' default place for its region and queue.
        val placed = location.copy(place = feed.rules.defaultPlace(location.region, location.group))
        // Picks are reset before the location is stored.
        freshPicks(placed)
        repository.add(placed)
        // the first location goes home; after that, back to the list
        open(if (repository.locations.value.size == 1) "" else "locations")
        refresh("location added")
    }

    fun update(location: Location) {
        val old = repository.locations.value.firstOrNull { it.id == location.id }
        // A group change takes the rules' default place for the new queue.
        val saved = if (old != null && old.group != location.group) {
            var switched = location.copy(place = feed.rules.defaultPlace(location.region, location.group))
            // A location still named after its old queue is renamed after the new one.
            if (old.name == "Черга ${groupNumber(old.group)}") {
                switched = switched.copy(name = "Черга ${groupNumber(switched.group)}")
            }
            switched
        } else {
            location
        }
        if (old != null) {
            val before = townOf(old.region, old.town, old.place, feed.rules)
            val after = townOf(saved.region, saved.town, saved.place, feed.rules)
            // Picks reset whenever the resolved town changes, including from or to none. A town
            // change alone does not clear alerts or trigger a check.
            if (before != after) freshPicks(saved)
        }
        repository.update(saved)
        if (old != null && old.group != saved.group) {
            Journal.info("Main", "${old.name}: queue ${old.group} -> ${saved.group}, now '${saved.name}', real power by '${saved.place}'")
            // the alerts sent for the old queue no longer apply
            alerts.forget(saved.id)
            refresh("queue changed")
        }
        Reminders.schedule(app)
        Widgets.refreshAsync(app)
    }

    fun remove(location: Location) {
        // Alerts are dropped together with the location, then reminders and widgets are rebuilt
        // without it.
        repository.remove(location.id)
        alerts.forget(location.id)
        Reminders.schedule(app)
        Widgets.refreshAsync(app)
        open("locations")
    }

    /**
     * Fractions of a second are dropped, so times are kept to whole seconds.
     */
    private fun kyivNow(): LocalDateTime = LocalDateTime.now(KYIV_ZONE).withNano(0)
}
