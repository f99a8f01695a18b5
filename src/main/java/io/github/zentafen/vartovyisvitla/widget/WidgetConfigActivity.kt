/*
 * Lets the user set up one home-screen widget: its location, background transparency and corner
 * shape, plus a colour theme for the flat widgets or hatching and a 12- or 24-hour face for the
 * dial. onCreate takes the widget id from the intent and reports cancel at once. It then loads the
 * widget's saved Glance state in a coroutine and only afterwards sets the Compose content, so
 * every choice starts from what was saved. Settings keeps the choices as Compose state and redraws
 * Preview or DialPreview from them. Nothing is stored until the button calls save, which writes
 * the preferences, refreshes the widgets, reports OK and finishes.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.lifecycle.lifecycleScope
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Experiments
import io.github.zentafen.vartovyisvitla.ui.Palette
import io.github.zentafen.vartovyisvitla.ui.VartovyiTheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * A boolean intent extra read in onCreate. When it is true, the button is labelled as saving even
 * if the widget has nothing stored yet.
 */
const val EXTRA_FROM_APP = "from_app"
private const val TAG = "WidgetConfig"

/**
 * The screen you meet right after pinning a widget to the home screen.
 */
class WidgetConfigActivity : ComponentActivity() {

    /**
     * Starts invalid and is set once in onCreate. The save path and every log line read it, so it
     * holds the real id before Settings is ever composed.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both system bars become transparent with the dark style, so the screen draws behind
        // them. Settings applies safeDrawingPadding to keep its controls out from under the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // A missing intent and a missing extra both give INVALID_APPWIDGET_ID, which the check
        // below turns into an early finish.
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Entered from the app to reconfigure an existing widget, as against
        // entered by the system to set up a newly pinned one.
        val reconfigure = intent?.getBooleanExtra(EXTRA_FROM_APP, false) ?: false

        // Cancel is reported first, with the widget id attached. Any way out other than a
        // successful save, including backing out, an empty location list or a failed write,
        // therefore ends as cancelled. Only save replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Opened without a widget to configure. Nothing sensible to show.
            Journal.warn("WidgetConfig", "opened without a widget id")
            finish()
            return
        }

        // The cast holds only while the application object is App; the repository and the dial
        // drawing both come from it.
        val app = application as App
        // The location list is read once here and passed down as it stands, so later changes to
        // the repository's list do not reach this screen.
        val locations = app.repository.locations.value

        // What this widget was told before, so the choices start from there
        // instead of from the defaults.
        lifecycleScope.launch {
            // The lookups are suspend calls, so they run inside the coroutine. setContent is
            // reached only after them, and the window shows no content until the saved state is
            // known.
            val saved = try {
                val glanceId = GlanceAppWidgetManager(this@WidgetConfigActivity).getGlanceIdBy(widgetId)
                getAppWidgetState(this@WidgetConfigActivity, PreferencesGlanceStateDefinition, glanceId)
            } catch (e: Exception) {
                // Nothing saved yet is an ordinary fresh start, not a fault.
                Journal.warn("WidgetConfig", "widget $widgetId has no state yet", e)
                null
            }
            // A widget that already has a location, or one opened from the
            // app, is saved rather than added.
            val hadLocation = saved?.get(WIDGET_LOCATION) != null

            // Which widget this serves decides the options: the flat widgets
            // carry a theme, the circle a hatching mode and a clock face.
            val info = AppWidgetManager.getInstance(this@WidgetConfigActivity).getAppWidgetInfo(widgetId)
            // A null info or provider makes this false, so the flat widget's theme options are
            // shown.
            val isDial = info?.provider?.className == DialWidgetReceiver::class.java.name
            // Hatching falls back to the app-wide experiment setting when the widget has none
            // saved; the face falls back to 24 hours.
            val hatch = saved?.get(WIDGET_HATCH)
                ?: Experiments.hatch.value
            val twelve = saved?.get(WIDGET_TWELVE) ?: false

            val startStyle = WidgetStyle.of(saved)

            // Prefers the saved location if it is still in the list, then the first pinned one,
            // then the first of all. The result is null only when the list is empty. For example,
            // a saved id whose location was removed falls through to the pinned choice.
            val current = locations.firstOrNull { it.id == saved?.get(WIDGET_LOCATION) }
                ?: locations.firstOrNull { it.pinned }
                ?: locations.firstOrNull()

            setContent {
                VartovyiTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // The button is labelled as adding only for a widget with no saved
                        // location that was not opened from the app. Every other case gets the
                        // save label.
                        Settings(locations, current, startStyle, if (!hadLocation && !reconfigure)
                            "Додати на робочий стіл" else "Зберегти", isDial, hatch, twelve)
                    }
                }
            }
        }
    }

    /**
     * Each choice is Compose state seeded once from the initial values, because remember without
     * keys keeps them across recompositions. The style is rebuilt on every recomposition from that
     * state. The same style object feeds both the preview and the save call, so what is saved
     * matches what is shown.
     */
    @Composable
    private fun Settings(
        locations: List<Location>,
        initial: Location?,
        initialStyle: WidgetStyle,
        saveLabel: String,
        isDial: Boolean = false,
        initialHatch: Boolean = false,
        initialTwelve: Boolean = false,
    ) {
        val location = remember { mutableStateOf(initial) }
        var clear by remember { mutableIntStateOf(initialStyle.clear) }
        val theme = remember { mutableStateOf(initialStyle.theme) }
        var corners by remember { mutableIntStateOf(initialStyle.corners) }
        // Whether the clock is hatched or single and whether it turns on 12 or 24.
        // Only meaningful for the circle.
        val hatch = remember { mutableStateOf(initialHatch) }
        val twelve = remember { mutableStateOf(initialTwelve) }
        // For the dial, the theme is pinned to THEME_APP, so the theme state is neither previewed
        // nor saved there. The flat widgets use whatever the theme chooser holds.
        val style = WidgetStyle(clear, if (isDial) THEME_APP else theme.value, corners)

        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Налаштування віджета", modifier = Modifier.padding(vertical = 8.dp), fontSize = 20.sp)

            if (locations.isEmpty()) {
                Text(
                    "Спочатку додай локацію в застосунку, а потім постав віджет.",
                    color = Palette.muted,
                )
                // Returning from the Column leaves out the preview, the pickers and the save
                // button. The user can only back out, which ends as cancelled.
                return@Column
            }

            // The thing you are about to change is the thing you see changing.
            if (isDial) DialPreview(location.value, style, hatch.value, twelve.value) else Preview(location.value, style)

            // Location picker; it only opens when there is more than one to
            // choose from.
            val open = remember { mutableStateOf(false) }
            // The Box is the DropdownMenu's parent, so the menu opens against the location row.
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.card)
                        .border(1.dp, Palette.outline, RoundedCornerShape(12.dp))
                        .clickable(enabled = locations.size > 1) { open.value = true }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Локація", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    Text(
                        location.value?.let { "${it.icon} ${it.name}" } ?: "—",
                        color = Palette.blue,
                        fontSize = 14.sp,
                    )
                    // The arrow shows under the same condition that enables the click, so a single
                    // location appears as fixed text that cannot be tapped.
                    if (locations.size > 1) Text("  ▾", color = Palette.gold)
                }
                DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                    // Each item shows the region and group under the name. Picking one replaces
                    // the location state, which redraws the preview and changes what save writes.
                    locations.forEach { loc ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text("${loc.icon} ${loc.name}")
                                    Text(
                                        "${regionTitle(loc.region)} · черга ${groupNumber(loc.group)}",
                                        color = Palette.muted,
                                        fontSize = 12.sp,
                                    )
                                }
                            },
                            onClick = {
                                location.value = loc
                                open.value = false
                            },
                        )
                    }
                }
            }

            // How see-through the background is, in steps of ten.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                Text("Прозорість фону", modifier = Modifier.weight(1f), fontSize = 15.sp)
                Text("$clear%", color = Palette.gold, fontSize = 15.sp)
            }
            // With steps = 9 the slider has eleven stops, from 0 to 100. onValueChange also rounds
            // to the nearest ten: 37 becomes 3.7, rounds to 4 and is stored as 40, so clear stays
            // a multiple of ten.
            Slider(
                value = clear.toFloat(),
                onValueChange = { clear = ((it / 10f).roundToInt() * 10) },
                valueRange = 0f..100f,
                steps = 9,
                colors = SliderDefaults.colors(
                    thumbColor = Palette.gold,
                    activeTrackColor = Palette.gold,
                ),
            )

            // The circle's clock options; the flat widgets get a theme instead.
            if (isDial) {
                Text("Пройдений час", fontSize = 15.sp)
                // hatch and twelve are read only on this branch. On the flat widgets they keep
                // their initial values and are never passed to save.
                Choice(
                    listOf(true to "Заштрихований", false to "Лише темніший"),
                    hatch.value,
                ) { hatch.value = it }
                Text("Циферблат", modifier = Modifier.padding(top = 4.dp), fontSize = 15.sp)
                Choice(
                    listOf(false to "24 години", true to "12 годин"),
                    twelve.value,
                ) { twelve.value = it }
                Text(
                    "Кольори кола — як у застосунку; візерунок і колір штрихів — з «Інтерфейс → Пройдений час».",
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
            } else {
                Text("Тема віджета", fontSize = 15.sp)
                // The highlighted option is the one equal to theme.value; a stored value that none
                // of these three equals leaves all of them unhighlighted.
                Choice(
                    listOf(
                        THEME_APP to "Як у застосунку",
                        THEME_DARK to "Темна",
                        THEME_LIGHT to "Світла",
                    ),
                    theme.value,
                ) { theme.value = it }
            }

            Text("Кути", modifier = Modifier.padding(top = 4.dp), fontSize = 15.sp)
            // corners is an Int state, so this Choice works on the three Int constants.
            // WidgetStyle.corner turns them into radii for the previews and the widget.
            Choice(
                listOf(CORNERS_STRAIGHT to "Прямі", CORNERS_SOFT to "М'які", CORNERS_ROUND to "Круглі"),
                corners,
            ) { corners = it }

            // Saving is the finish line. Nothing is written before this,
            // so backing out of the screen leaves whatever was there untouched.
            Text(
                saveLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.gold)
                    .clickable {
                        // The empty-list case returns before this button is built, and a non-empty
                        // list always gives a non-null starting location, so this let runs
                        // whenever the button is tapped.
                        location.value?.let {
                            // The clock options only exist on the circle.
                            val dial = if (isDial) hatch.value to twelve.value else null
                            // save launches its own coroutine and finishes the activity itself.
                            // Passing null for dial leaves any stored hatch and face keys
                            // unchanged.
                            save(it, style, dial)
                        }
                    }
                    .padding(vertical = 12.dp),
                color = Palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }

    /** A stand-in for the flat widget, drawn with its palette. */
    @Composable
    private fun Preview(location: Location?, style: WidgetStyle) {
        // The header shows the chosen location's icon, name and group, while the two rows hold
        // fixed sample times. Only the colours, the opacity and the corner radius follow the
        // chosen style.
        val colors = WidgetPalette(style.light)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.linearGradient(listOf(Color(0xFF1F3A5A), Color(0xFF3A6A4A), Color(0xFF6A4A2C))),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The card's corners come from style.corner(22): 1 dp for straight, 22 dp for soft and
            // 34 dp for round. Its alpha is style.ground, so 30% clear draws it at 0.7.
            Column(
                modifier = Modifier
                    .width(290.dp)
                    .clip(RoundedCornerShape(style.corner(22)))
                    .background(colors.card.copy(alpha = style.ground))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no location, the house icon is shown next to an empty name.
                    Text(
                        "${location?.icon ?: "🏠"} ${location?.name ?: ""}",
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(location?.let { groupNumber(it.group) } ?: "", color = colors.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Only the first sample row is tinted, with emerald at the palette's wash alpha,
                // so a highlighted row can be judged against the chosen background.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.emerald.copy(alpha = colors.wash))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("22:00 – 08:00", color = colors.text, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
                        Text("зараз · світло є", color = colors.text, fontSize = 11.sp)
                    }
                    Text("10 год", color = colors.text, fontSize = 13.sp)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("08:00 – 10:30", color = colors.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        Text("без світла · завтра", color = colors.muted, fontSize = 11.sp)
                    }
                    Text("2 год 30 хв", color = colors.text, fontSize = 13.sp)
                }
            }
        }
    }

    /**
     * The circle, drawn with dialBitmap from the current choices.
     */
    @Composable
    private fun DialPreview(
        location: Location?,
        style: WidgetStyle,
        hatch: Boolean,
        twelve: Boolean,
    ) {
        // The App instance is passed to dialBitmap along with the activity.
        val app = application as App

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.linearGradient(listOf(Color(0xFF1F3A5A), Color(0xFF3A6A4A), Color(0xFF6A4A2C))),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on every knob so dragging the slider redraws it, and keyed
            // on the location so switching does not show the last one's clock.
            val bitmap = remember(location?.id, style.ground, hatch, twelve) {
                // No location means no image. A drawing failure is logged and likewise leaves the
                // frame empty, rather than ending the screen.
                if (location == null) {
                    null
                } else {
                    try {
                        // The dial is drawn at 250 dp square. The last argument is true when the
                        // background is less than 60% opaque: clear 50 gives ground 0.5 and true,
                        // while clear 40 gives 0.6 and false.
                        dialBitmap(
                            this@WidgetConfigActivity,
                            app,
                            location,
                            DpSize(250.dp, 250.dp),
                            hatch,
                            twelve,
                            style.ground < 0.6f,
                        ).asImageBitmap()
                    } catch (e: Exception) {
                        Journal.error("WidgetConfig", "the dial's sample could not be drawn", e)
                        null
                    }
                }
            }

            // The frame's corners and background alpha follow the style. Corners are not a key of
            // the remember above, so changing them reshapes the frame without redrawing the
            // bitmap.
            Box(
                modifier = Modifier
                    .height(256.dp)
                    .width(256.dp)
                    .clip(RoundedCornerShape(style.corner(22)))
                    .background(Palette.card.copy(alpha = style.ground)),
                contentAlignment = Alignment.Center,
            ) {
                bitmap?.let {
                    Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize().padding(4.dp))
                }
            }
        }
    }

    /**
     * A row of options where exactly one is active.
     */
    @Composable
    private fun <T> Choice(options: List<Pair<T, String>>, chosen: T, onPick: (T) -> Unit) {
        // Choice holds no state of its own. An option is active when its value equals chosen, and
        // tapping it only calls onPick, so the highlight moves only once the caller updates its
        // state. Each option gets equal width from weight(1f) and is kept to one line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.faint)
                .padding(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { (value, label) ->
                val active = value == chosen
                Text(
                    label,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (active) Palette.gold else Color.Transparent)
                        .clickable { onPick(value) }
                        .padding(vertical = 8.dp),
                    color = if (active) Palette.ink else Palette.muted,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }

    /**
     * Writes the settings into this widget's Glance state, refreshes the widgets and reports
     * RESULT_OK with the id. Any exception on the way is logged and skips the OK, so the cancel
     * set in onCreate stands. finish runs in both cases, and only after the write has been tried.
     */
    private fun save(location: Location, style: WidgetStyle, dial: Pair<Boolean, Boolean>? = null) {
        lifecycleScope.launch {
            try {
                val id = GlanceAppWidgetManager(this@WidgetConfigActivity).getGlanceIdBy(widgetId)
                updateAppWidgetState(this@WidgetConfigActivity, id) { prefs ->
                    prefs.saveWidgetSettings(location, style, dial)
                }

                // Both refreshes come after the state write, so the redrawn widgets read the new
                // settings.
                Widgets.refresh(applicationContext)
                Widgets.refreshAfterSetup(applicationContext)
                // Only the dial's log line adds the hatching flag and 12 or 24 hours.
                dial?.let { Journal.info("WidgetConfig", "widget $widgetId: ${location.name}, ${style.summary}, hatch ${it.first}, ${if (it.second) 12 else 24} hours") }
                    ?: Journal.info("WidgetConfig", "widget $widgetId: ${location.name}, ${style.summary}")
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            } catch (e: Exception) {
                Journal.error("WidgetConfig", "widget $widgetId could not be set up", e)
            }
            finish()
        }
    }
}
