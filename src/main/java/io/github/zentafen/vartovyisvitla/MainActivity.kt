/*
 * Hosts the whole app in one activity. The activity applies the theme, turns launch intents from
 * notifications or an empty widget into navigation on the shared AppViewModel, shows a 1.2-second
 * starting screen, then shows either the intro or AppScreens. AppScreens collects the model's
 * flows and picks exactly one screen from the model's screen string. That string is either one of
 * the SCREEN_ constants or a location id. Callbacks from each screen go back into the model, which
 * changes that string. The private helpers at the end send sample notifications, toggle test
 * emergency outages, and share the log file through the system share sheet.
 */
package io.github.zentafen.vartovyisvitla

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.zentafen.vartovyisvitla.ui.Intro
import io.github.zentafen.vartovyisvitla.ui.IntroScreen
import io.github.zentafen.vartovyisvitla.ui.Palette
import io.github.zentafen.vartovyisvitla.ui.ThemeChoice
import io.github.zentafen.vartovyisvitla.ui.Themes
import io.github.zentafen.vartovyisvitla.ui.VartovyiTheme
import kotlinx.coroutines.delay
import android.Manifest
import android.content.ClipData
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.alerts.Emergencies
import io.github.zentafen.vartovyisvitla.alerts.FeedTick
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.sortedGroups
import io.github.zentafen.vartovyisvitla.core.townOf
import io.github.zentafen.vartovyisvitla.data.DayLog
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.emergencyOf
import io.github.zentafen.vartovyisvitla.data.pickKey
import io.github.zentafen.vartovyisvitla.ui.AddLocationScreen
import io.github.zentafen.vartovyisvitla.ui.appBackdrop
import io.github.zentafen.vartovyisvitla.ui.backdropShadow
import io.github.zentafen.vartovyisvitla.ui.LocalOnBackdrop
import io.github.zentafen.vartovyisvitla.ui.EventsScreen
import io.github.zentafen.vartovyisvitla.ui.FeaturedScreen
import io.github.zentafen.vartovyisvitla.ui.BottomBar
import io.github.zentafen.vartovyisvitla.ui.powerOf
import io.github.zentafen.vartovyisvitla.ui.todayMismatches
import io.github.zentafen.vartovyisvitla.ui.HomeScreen
import io.github.zentafen.vartovyisvitla.ui.LocationScreen
import io.github.zentafen.vartovyisvitla.ui.LogScreen
import io.github.zentafen.vartovyisvitla.ui.LocalEmergencyLook
import io.github.zentafen.vartovyisvitla.ui.lookOf
import io.github.zentafen.vartovyisvitla.ui.SettingsScreen
import io.github.zentafen.vartovyisvitla.ui.addTownSection
import io.github.zentafen.vartovyisvitla.ui.townSection
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Holds no screen state of its own; navigation, intro visibility and the tomorrow flag all live in
 * the view model, so they survive activity recreation.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() returns the same AppViewModel instance across configuration changes, so a
     * rotation keeps the current screen and intro state.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Themes.apply runs before super.onCreate, so it takes effect ahead of any content being
        // set.
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        // Only on first creation: a recreated activity is handed the same launch intent, and
        // reading it again would reopen the location after every rotation.
        if (savedInstanceState == null) openFromNotification(intent)
        // Not on a recreated Activity: it keeps its saved state.
        if (savedInstanceState == null && Intro.due(this)) model.showIntro()
        // All UI is composed here; the rest of onCreate only prepares the model.
        setContent {
            // Adaptive: while the app stays open, re-apply the theme every minute.
            LaunchedEffect(Unit) {
                // The loop lives as long as this composition. Leaving composition cancels the
                // effect, and delay is cancellable, so the loop stops with it.
                while (true) {
                    delay(60_000)
                    // The choice is read on every tick, so switching away from adaptive stops the
                    // re-application without restarting the loop.
                    if (Themes.choice.value == ThemeChoice.ADAPTIVE) Themes.apply(this@MainActivity)
                }
            }
            // Reading Palette.isLight during composition lets a palette change restart the effect
            // below with the new key.
            val isLight = Palette.isLight
            // Keep the system-bar colors in step with the theme: transparent
            // bars with icons contrasting the palette.
            LaunchedEffect(isLight) {
                // The light style takes a scrim and a dark scrim, both transparent here; the dark
                // style takes one color. Both bars get the same style.
                val style = if (isLight) SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                else SystemBarStyle.dark(Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            // Plain remember, but seeded from savedInstanceState. For example, a rotation during
            // the splash recreates the activity with saved state, so the new composition starts
            // with splash false and goes straight to the app.
            var splash by remember { mutableStateOf(savedInstanceState == null) }
            // The starting screen (1.2 s), only when there's no saved state.
            LaunchedEffect(Unit) {
                // When splash starts false this effect does nothing. Otherwise it flips the flag
                // once, after 1200 ms.
                if (splash) { delay(1200); splash = false }
            }
            VartovyiTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // While the splash is up it replaces everything, intro included; the intro
                    // flow is not even collected until the splash ends.
                    if (splash) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .safeDrawingPadding()
                                .padding(horizontal = 24.dp, vertical = 28.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Вартовий Світла",
                                color = Palette.gold,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 16.dp, bottom = 20.dp)
                            )
                            // Takes the height left between the two texts.
                            Image(
                                painter = painterResource(R.drawable.splash_owl),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                            )
                            Text(
                                text = "Твій персональний контроль електропостачання",
                                color = Palette.text,
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 20.dp, bottom = 16.dp)
                            )
                        }
                    }
                    else {
                        // Collected only after the splash. The intro decision itself was made in
                        // onCreate through showIntro.
                        val introOn by model.intro.collectAsStateWithLifecycle()
                        if (introOn) {
                            // onBackground calls introDone before openSettings, so once the intro
                            // is hidden the app screens open directly on the settings section
                            // "background".
                            IntroScreen(
                                onDone = { model.introDone() },
                                onBackground = {
                                    model.introDone()
                                    model.openSettings(section = "background")
                                },
                                modifier = Modifier.safeDrawingPadding()
                            )
                        }
                        else {
                            // safeDrawingPadding is passed down so the screens stay clear of the
                            // system bars while the backdrop drawn by AppScreens still fills the
                            // whole window.
                            AppScreens(model, modifier = Modifier.safeDrawingPadding())
                        }
                    }
                }
            }
        }
    }

    // Intents arriving while the activity already exists come here instead of onCreate.
    override fun onNewIntent(intent: Intent) {
        // Only the intent passed in here is read; the activity's own intent property is not
        // replaced by it.
        super.onNewIntent(intent)
        // The same handling as a first launch, so a tap while the app is already open also
        // navigates.
        openFromNotification(intent)
    }

    /**
     * Reads two kinds of launch extras. add_location wins and returns early; otherwise a location
     * extra opens that location, optionally with its tomorrow view.
     */
    private fun openFromNotification(intent: Intent?) {
        // With a null intent the safe call yields null, and null == true is false, so nothing is
        // added.
        val addLocation = intent?.getBooleanExtra("add_location", false) == true
        if (addLocation) {
            Journal.debug("Main", "opened from an empty widget: adding a location")
            // Removing the flag keeps a later pass over the same intent from opening the add
            // screen again.
            intent?.removeExtra("add_location") // single-use
            model.open("add")
            return
        }
        // No location extra means an ordinary launch, and nothing is navigated.
        val locationId = intent?.getStringExtra("location") ?: return
        // Remove the flag: it's single-use, the intent survives activity recreation.
        val onTomorrow = intent.getBooleanExtra("tomorrow", false)
        // Removed whether it was true or false, so a later pass over the same intent cannot reopen
        // tomorrow.
        intent.removeExtra("tomorrow")
        Journal.debug("Main", "opened from a notification: $locationId" + (if (onTomorrow) ", on tomorrow" else ""))
        // Set before open(locationId) so the tomorrow flag is already in place when that location is
        // opened.
        if (onTomorrow) model.tomorrowFor.value = locationId
        // The location id doubles as the screen value; AppScreens matches the screen against
        // location ids.
        model.open(locationId)
    }
}


/** The whole interface: a thin view over the single [AppViewModel] the app owns. An opened location keeps
 *  its own screen state per location ([rememberSaveableStateHolder]); everything else lives in the model.
 */
@Composable
fun AppScreens(model: AppViewModel, modifier: Modifier) {
    // Every collectAsStateWithLifecycle below stops collecting while the UI is below STARTED and
    // recomposes on each new value.
    val context = LocalContext.current
    val screen by model.screen.collectAsStateWithLifecycle()
    // Keeps rememberSaveable state per key, so switching between locations restores each one's own
    // scroll and expansion state.
    val holder = rememberSaveableStateHolder()

    val tomorrowFor by model.tomorrowFor.collectAsStateWithLifecycle()
    val locations by model.repository.locations.collectAsStateWithLifecycle()
    val regions by model.repository.regions.collectAsStateWithLifecycle()
    val emergencies by model.repository.emergencies.collectAsStateWithLifecycle()
    val history by model.alerts.history.collectAsStateWithLifecycle()
    val days by model.dayLog.days.collectAsStateWithLifecycle()
    val events by model.feed.events.collectAsStateWithLifecycle()
    val lab by model.feed.lab.collectAsStateWithLifecycle()
    val back by model.feed.back.collectAsStateWithLifecycle()
    val eventsLocation by model.eventsLocation.collectAsStateWithLifecycle()
    val eventsFrom by model.eventsFrom.collectAsStateWithLifecycle()
    val section by model.section.collectAsStateWithLifecycle()
    val pickFor by model.pickFor.collectAsStateWithLifecycle()
    val now by model.now.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val batteryRestricted by model.batteryRestricted.collectAsStateWithLifecycle()
    val view by model.view.collectAsStateWithLifecycle()

    // Every return to the app refreshes, as long as the data in hand has gone stale.
    LifecycleResumeEffect(Unit) {
        // Runs on every ON_RESUME, not only the first. Whether it fetches is decided by
        // refreshIfStale.
        model.refreshIfStale()
        // Nothing to undo on pause; the empty block only satisfies the effect's required result.
        onPauseOrDispose { }
    }

    // The limit message stays up until it is dismissed.
    val limit by model.limit.collectAsStateWithLifecycle()
    // Shown for as long as limit is non-empty. Both the outside tap and the button call limitSeen,
    // so the dialog goes away only when that changes the value.
    if (limit.isNotEmpty()) AlertDialog(
        onDismissRequest = model::limitSeen,
        confirmButton = { TextButton(onClick = model::limitSeen) { Text("Зрозуміло") } },
        title = { Text("Перевірка зараз недоступна") },
        text = { Text(limit) },
    )

    // The system back goes up, never out of the app; on the home screen it is left to the system.
    BackHandler(enabled = screen != SCREEN_HOME, onBack = model::back)
    // The launcher is registered on every composition, whether or not it is used, so it exists
    // before the effect below may launch it; the result is only logged.
    val askNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> Journal.info(TAG, "notification permission: ${if (granted) "granted" else "denied"}") }

    // Notifications are asked for only once there is a location to send them about.
    LaunchedEffect(locations.isNotEmpty()) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The effect is keyed on the
        // boolean, so adding a second location does not ask again. Removing every location and
        // adding one later re-checks.
        if (locations.isNotEmpty() && Build.VERSION.SDK_INT >= 33 && !Notifier.allowed(context)) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Non-null only when the screen value equals some location's id; the fixed screen names are
    // checked before this result is used.
    val location = locations.find { it.id == screen }
    // The pinned location, else the first one, else null when there are no locations; it feeds the
    // home and events screens.
    val pinnedLocation = locations.find { it.pinned } ?: locations.firstOrNull()

    // The picture shows behind the home screen and an opened location; the other screens go without it.
    val showBackdrop = screen == SCREEN_HOME || location != null
    // On any screen other than home or an opened location, the modifier is empty and no picture is
    // drawn.
    val backdrop = if (showBackdrop) Modifier.appBackdrop() else Modifier

    // The backdrop sits on the outer Box, so it also lies behind the bottom bar, while the padding
    // passed in applies only to the column inside.
    Box(modifier = Modifier.fillMaxSize().then(backdrop), contentAlignment = Alignment.TopStart) {
    // Text over the picture gets a shadow to stay readable.
    CompositionLocalProvider(
        LocalOnBackdrop provides showBackdrop,
        LocalTextStyle provides LocalTextStyle.current.copy(
            shadow = if (showBackdrop) backdropShadow() else null,
        ),
    ) {
    // Every screen takes the column's weight, so it fills the space above the bottom bar.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Modifier.weight exists only in ColumnScope, which this block's receiver supplies.
      with(this) {
        // Made once and given to whichever single screen is shown, so it takes all the height the
        // bottom bar leaves.
        val weighted = Modifier.weight(1f)
        // Fixed names are matched first, then a location id, then home or the list. In settings,
        // onLab fetches at once only when a source went from off to on; for example, turning power
        // on refreshes, while turning it off only saves and reschedules FeedTick. groupsOf falls
        // back to every group key the snapshot's days mention when groupNames is empty, sorts
        // them, and returns an empty list when the region has no snapshot.
        if (screen == SCREEN_ADD) AddLocationScreen(
            regions = regions,
            onRegionChosen = model::refreshRegion,
            onSave = model::add,
            onClose = model::back,
            modifier = weighted,
        )
        else if (screen == SCREEN_LOG) LogScreen(
            onBack = model::back,
            onShare = { whole -> shareLog(context, whole) },
            modifier = weighted,
        )
        else if (screen == SCREEN_SETTINGS) SettingsScreen(
            section = section,
            hasEmergencies = emergencies.isNotEmpty(),
            emergencies = emergencies,
            onStopEmergency = { region -> Emergencies.dismissRegion(context, region) },
            lab = lab, labRules = model.feed.rules,
            back = back,
            locations = locations,
            onLab = { next ->
                // A source that was just switched on is fetched at once.
                val previous = model.feed.lab.value
                model.feed.setLab(next)
                val widened = next.emergencies && !previous.emergencies ||
                    next.accidents && !previous.accidents ||
                    next.power && !previous.power || next.water && !previous.water ||
                    next.bots.any { it !in previous.bots }
                if (widened) model.refresh("source switched on")
                FeedTick.schedule(context)
            },
            onClearBack = { model.feed.forget(it) },
            onSection = model::openSection,
            onBack = model::up,
            onOpenLog = { model.open(SCREEN_LOG) },
            onShareLog = { whole -> shareLog(context, whole) },
            onTestAlerts = { locations.firstOrNull()?.let { testAlerts(context, it) } },
            onTestEmergency = { testEmergency(context, locations, emergencies) },
            pickFor = pickFor,
            groupsOf = { region ->
                val snapshot = regions[region]?.snapshot
                val groups = if (snapshot != null) {
                    // Without named groups, every group the days mention.
                    sortedGroups(snapshot.groupNames.keys.ifEmpty { snapshot.days.values.flatMap { it.keys }.toSet() })
                } else null
                groups.orEmpty().map { groupNumber(it) }
            },
            onShowIntro = model::showIntro,
            onUpdate = model::update,
            modifier = weighted,
        )
        else if (screen == SCREEN_EVENTS) {
            // Without a chosen location, the pinned one (or the first) is shown.
            val place = locations.find { it.id == eventsLocation } ?: pinnedLocation
            // Locked when eventsFrom is non-empty. The week comes from the day log under
            // DayLog.key(region, group), and history is filtered to the shown place; with no
            // place, that filter matches nothing unless an entry's locationId is null.
            EventsScreen(
                locations = locations,
                location = place,
                locked = eventsFrom.isNotEmpty(),
                week = place?.let { days[DayLog.key(it.region, it.group)] } ?: emptyMap(),
                history = history.filter { it.locationId == place?.id },
                events = events, lab = lab, rules = model.feed.rules,
                emergencyOn = place != null && emergencyOf(place, emergencies) != null,
                now = now,
                checkedAt = place?.let { regions[it.region]?.checkedAt },
                onPick = model::pickEventsLocation,
                onBack = model::back,
                onEmergencyOff = { place?.let { Emergencies.dismiss(context, it) } },
                modifier = weighted,
            )
        }
        // Each opened location keeps its own saved screen state.
        else if (location != null) holder.SaveableStateProvider("location:${location.id}") {
            // The key is "location:" plus the id, so each location gets its own saved state.
            // lookOf receives null when the location has no emergency.
            CompositionLocalProvider(LocalEmergencyLook provides lookOf(emergencyOf(location, emergencies))) {
                // showTomorrow compares tomorrowFor with this id; onTomorrowShown writes an empty
                // string, so the tomorrow view appears once per request.
                LocationScreen(
                    location = location,
                    region = regions[location.region],
                    outage = emergencyOf(location, emergencies),
                    history = history.filter { it.locationId == location.id },
                    days = days[DayLog.key(location.region, location.group)] ?: emptyMap(),
                    events = events, lab = lab, labRules = model.feed.rules,
                    now = now,
                    onBack = model::back,
                    onRename = model::update,
                    onDelete = { model.remove(location) },
                    onOpenSettings = { model.openSettings(location.id, "alerts") },
                    onOpenLabSettings = { model.openSettings(location.id, "lab") },
                    onOpenBackFilter = { region, town ->
                        model.openSettings(
                            location.id, townSection(region, town),
                            pickKey(region, town, groupNumber(location.group)),
                        )
                    },
                    onAddTown = { region ->
                        val town = townOf(location.region, location.town, location.place, model.feed.rules) ?: ""
                        model.openSettings(
                            location.id, addTownSection(region),
                            pickKey(region, town, groupNumber(location.group)),
                        )
                    },
                    onMarkOutagesReviewed = { Emergencies.dismiss(context, location) },
                    onOpenContacts = { model.openSettings(location.id, "contacts") },
                    onOpenRegionEvents = { model.openEvents(location.id) },
                    modifier = weighted,
                    showTomorrow = tomorrowFor == location.id,
                    onTomorrowShown = { model.tomorrowFor.value = "" },
                )
            }
        } else {
            // Reached when the screen is neither a fixed name nor a location id. Only the empty
            // home value gets the featured view; any other value, such as "locations", falls
            // through to the list.
            if (screen == SCREEN_HOME) CompositionLocalProvider(
                LocalEmergencyLook provides lookOf(pinnedLocation?.let { emergencyOf(it, emergencies) }),
            ) {
                // yesterday is looked up by the date's ISO text, for example a key of the form
                // yyyy-MM-dd for the day before now. lastPower is the newest entry of powerOf by
                // its time, or null when that list is empty.
                FeaturedScreen(
                    location = pinnedLocation,
                    region = pinnedLocation?.let { regions[it.region] },
                    emergency = pinnedLocation?.let { emergencyOf(it, emergencies) },
                    now = now,
                    yesterday = pinnedLocation?.let { days[DayLog.key(it.region, it.group)] }
                        ?.get(now.toLocalDate().minusDays(1).toString()),
                    lastPower = pinnedLocation?.let { powerOf(it, events, lab, model.feed.rules) }
                        ?.maxByOrNull { it.at },
                    power = pinnedLocation?.let { powerOf(it, events, lab, model.feed.rules) }.orEmpty(),
                    refreshing = refreshing,
                    onRefresh = model::refreshByHand,
                    onRename = model::update,
                    onOpen = { model.open(it.id) },
                    onAdd = { model.open(SCREEN_ADD) },
                    onDismissEmergency = {
                        pinnedLocation?.let { place ->
                            // A posted outage is dismissed for the location, otherwise every region
                            // holding an outage without a post.
                            if (!emergencyOf(place, emergencies)?.post.isNullOrEmpty()) {
                                // The emergency carries a post, so it is dismissed for this
                                // location alone.
                                Emergencies.dismiss(context, place)
                            } else {
                                // Dismisses whole regions: only those whose list holds at least
                                // one emergency with an empty post. For example, with region A
                                // holding an entry without a post and region B holding only posted
                                // ones, only A is dismissed.
                                emergencies.filterValues { list -> list.any { it.post.isEmpty() } }
                                    .keys.forEach { Emergencies.dismissRegion(context, it) }
                            }
                        }
                    },
                    modifier = weighted,
                )
            }
            else HomeScreen(
                locations = locations,
                regions = regions,
                emergencies = emergencies,
                now = now,
                refreshing = refreshing,
                batteryRestricted = batteryRestricted && locations.isNotEmpty(),
                view = view,
                onView = model::setView,
                onRefresh = model::refreshByHand,
                onOpen = { model.open(it.id) },
                onRemove = model::remove,
                onStar = model::star,
                onRename = model::update,
                onAdd = { model.open(SCREEN_ADD) },
                onAllowBattery = { model.openSettings(SCREEN_LOCATIONS, "background") },
                modifier = weighted,
                // Today's mismatches between schedule and feed, for the locations without an emergency.
                mismatches = locations.filter { emergencyOf(it, emergencies) == null }.mapNotNull { place ->
                    val hours = regions[place.region]?.snapshot?.hours(now.toLocalDate(), place.group)
                    // hours is null when the region has no snapshot, and todayMismatches still
                    // gets the call. Only non-empty results survive, keyed by location id, and
                    // locations with an active emergency are left out beforehand.
                    todayMismatches(place, hours, events, lab, model.feed.rules, now)
                        .takeIf { it.isNotEmpty() }?.let { place.id to it }
                }.toMap(),
            )
        }
        // Add and log are full-screen; every other screen, an opened location included, keeps the
        // bar. tabOf maps the current screen value to the tab shown as selected.
        if (screen != SCREEN_ADD && screen != SCREEN_LOG) BottomBar(
            tab = model.tabOf(screen),
            onSelect = model::openTab,
        )
      }
    }
    }
    }
}

/**
 * Named in the shared log's subject and message text.
 */
private const val LOG_BOT = "@example_log_desk"
/**
 * Values of the model's screen string; any other value is treated as a location id, or falls
 * through to the list screen.
 */
private const val SCREEN_ADD = "add"
private const val SCREEN_EVENTS = "events"
/**
 * Home is the empty string; the BackHandler above is disabled only for this value, so back on home
 * leaves the app through the system.
 */
private const val SCREEN_HOME = ""
private const val SCREEN_LOCATIONS = "locations"
private const val SCREEN_LOG = "log"
private const val SCREEN_SETTINGS = "settings"
/**
 * Tag for this file's Journal entries; openFromNotification passes the same text as a literal.
 */
private const val TAG = "Main"

/** Sends a sample through every channel, to show what each notification looks like. */
private fun testAlerts(context: Context, location: Location) {
    Journal.info(TAG, "test alerts requested")
    // Four fixed samples, for changes, reminders, power and tomorrow, all sent for the same
    // location, and each passes evenIfQuiet = true.
    Notifier.show(
        context, Channel.CHANGES, location, "Графік змінився",
        "Сьогодні (зразок)\nСтало: 17:00 – 21:00 (4 год)\nБуло: 18:00 – 21:00 (3 год)\nЗа день без світла 4 год",
        evenIfQuiet = true,
    )
    Notifier.show(
        context, Channel.REMINDERS, location, "Відключення через 30 хв",
        "17:00 – 21:00 (4 год) — зразок",
        evenIfQuiet = true,
    )
    Notifier.show(
        context, Channel.POWER, location, "Розпочалося відключення",
        "За графіком — до 21:00 (4 год) — зразок",
        evenIfQuiet = true,
    )
    Notifier.show(
        context, Channel.TOMORROW, location, "Графік на завтра",
        "Завтра (зразок)\n🔴 03:00 – 07:00 (4 год)\nЗа день без світла 4 год",
        evenIfQuiet = true,
    )
    // The accident sample is a real feed event: an accident if there is one, else the first event.
    val app = context.applicationContext as App
    // Prefers an ACCIDENT event; otherwise it takes the first event of any kind.
    val event = app.feed.events.value.firstOrNull { it.kind == FeedKind.ACCIDENT }
        ?: app.feed.events.value.firstOrNull()
    // With an empty feed there is no fifth sample, so only the four fixed ones are sent.
    if (event != null) {
        // The body keeps the first three non-blank lines of the event text, joined with newlines.
        Notifier.show(
            context, Channel.ACCIDENTS, location, event.title,
            event.text.lineSequence().filter { it.isNotBlank() }.take(3).joinToString("\n"),
            "${event.title} (зразок)", true, event.id,
        )
    }
}

/** Starts a test emergency outage in every region of the locations, or ends all of them when any is active. */
private fun testEmergency(context: Context, locations: List<Location>, emergencies: Map<String, List<Emergency>>) {
    // Whether any emergency exists decides the direction, so repeated taps toggle between on and
    // off.
    val empty = emergencies.isEmpty()
    Journal.info(TAG, "test: emergency outages ${if (empty) "on" else "off"}")
    // On: each distinct region of the locations, so three locations in regions A, A and B start
    // two emergencies. Off: every region holding an emergency, even one no location uses.
    val regions = if (empty) locations.map { it.region }.distinct() else emergencies.keys.toList()
    for (region in regions) {
        if (empty) {
            // A note-only Emergency marks the test. Its post stays at its default; if that default
            // is empty, the home screen dismisses it region by region.
            Emergencies.begin(context, region, Emergency(note = "Тестовий режим — справжніх даних ще немає"))
        } else {
            // The same call the settings screen uses to stop a region's outage.
            Emergencies.dismissRegion(context, region)
        }
    }
}

/** Shares the log (whole or the last day of it) through the system's share sheet, as a file handed out
 *  by the app's own FileProvider with a temporary read grant. */
private fun shareLog(context: Context, whole: Boolean) {
    // Every failure, from file writing through to starting the chooser, is caught and logged;
    // nothing reaches the caller.
    try {
        // Earlier shared dumps are deleted first.
        val dir = File(context.cacheDir, "shared").apply {
            // mkdirs is harmless when the folder already exists.
            mkdirs()
            // listFiles returns null on an I/O error, and the safe call then skips the cleanup.
            // Only .txt files are removed.
            listFiles { f -> f.name.endsWith(".txt") }?.forEach { it.delete() }
        }
        // Minute precision: two shares in the same minute reuse the name, but the older copy was
        // already deleted above.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
        val file = File(dir, "vartovyi-svitla-log-$stamp.txt")
        val header = buildString {
            // The build and the device first, so the log can be matched to them.
            append("Вартовий світла 1.0.0-release, збірка 15.11 02:11\n")
            append("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n")
            append(if (whole) "весь лог" else "лог за останню добу")
        }
        // lastHours null exports everything, 24 keeps the last day; the return value is the line
        // count, with a negative value treated as failure.
        val lines = Journal.export(file, header, lastHours = if (whole) null else 24L)
        if (lines < 0) {
            Journal.error(TAG, "the log could not be written to a file")
            return
        }
        // getUriForFile throws IllegalArgumentException when the authority or the file's path is
        // not configured for the provider; that lands in the catch below.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        val subject = "Лог «Вартовий світла» 1.0.0-release — для $LOG_BOT"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Putting the URI in ClipData lets the read-grant flag cover it when the intent passes
        // through the chooser to the app the user picks.
        intent.clipData = ClipData.newRawUri(file.name, uri)
        // A chooser is used, so the user picks the target each time; no default app is remembered.
        context.startActivity(Intent.createChooser(intent, "Надіслати лог"))
        // file.length() is read after export, so the logged size is that of the written dump.
        Journal.info(
            TAG, "log shared as ${file.name}: ${if (whole) "whole" else "last 24 h"}, $lines line(s), ${file.length()} bytes",
        )
    } catch (e: Exception) {
        // Also catches a missing share target, ActivityNotFoundException being an Exception, so an
        // unshareable log only leaves a journal entry.
        Journal.error(TAG, "the log cannot be shared", e)
    }
}
