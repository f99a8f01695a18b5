/*
 * Renders home-screen widgets that show the power-outage state of one saved location, plus the
 * toggle action that switches a widget between today and tomorrow. provideGlance reads the
 * widget's own Preferences (chosen location and day) and the shared version and refreshing values
 * from Widgets. It picks a location and passes it to widgetText, which turns the region snapshot,
 * emergencies and feed mismatches into a WidgetText of stretches, a past row, a tomorrow row and
 * hour data. Status lays that text out as rail rows or a card slab, an hour strip and a footer.
 * The rail, strip and empty-page art are drawn with Canvas onto Bitmaps and handed to Glance as
 * images. DayAction stores the day and redraws through widgetOf, which maps the widget's receiver
 * class back to a widget instance.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.R
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.MINUTES_IN_DAY
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Phase
import io.github.zentafen.vartovyisvitla.core.Run
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.halfHours
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.core.isDaylight
import io.github.zentafen.vartovyisvitla.core.marksHour
import io.github.zentafen.vartovyisvitla.core.phaseOf
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.core.stateRuns
import io.github.zentafen.vartovyisvitla.core.stretchesFrom
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.emergencyOf
import io.github.zentafen.vartovyisvitla.ui.EmergencyLook
import io.github.zentafen.vartovyisvitla.ui.againstOutage
import io.github.zentafen.vartovyisvitla.ui.offSchedule
import io.github.zentafen.vartovyisvitla.ui.todayMismatches
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max

/**
 * 24-hour hours and minutes, used for run bounds and for the "checked at" time.
 */
private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

private const val TAG = "Widget"

/**
 * Pixel sizes of the hour-strip bitmap. With 24 bars and 23 gaps of 6 px, each bar is (720 − 138)
 * / 24 = 24.25 px wide.
 */
private const val STRIP_WIDTH = 720
private const val BARS_HEIGHT = 60
private const val SCALE_HEIGHT = 30
/**
 * How many stretch rows Status shows on narrow and wide widgets.
 */
private const val NARROW_LINES = 2
private const val WIDE_LINES = 3

/**
 * Per-widget state keys. The location key holds a Location.id. The day key holds DAY_TOMORROW or
 * an empty string.
 */
val WIDGET_LOCATION: Preferences.Key<String> = stringPreferencesKey("location")
val WIDGET_DAY: Preferences.Key<String> = stringPreferencesKey("day")

/**
 * Only DAY_TOMORROW switches to the tomorrow page. Any other stored value, including an empty or
 * missing one, means today.
 */
internal val DAY_PARAM = ActionParameters.Key<String>("day")
private const val DAY_TOMORROW = "tomorrow"

/** Віджет, що відповідає [glanceId], за класом його receiver-а; null, якщо клас невідомий. */
fun widgetOf(context: Context, glanceId: GlanceId): GlanceAppWidget? {
  // A GlanceId that has no matching app-widget info gives null, and then this function returns
  // null.
  val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
  val widget = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)
  val cls = widget?.provider?.className
  // Each receiver class gets a new instance of its own widget class, so the redraw goes through
  // the same widget type the receiver serves.
  return when (cls) {
    SmallWidgetReceiver::class.java.name -> SmallWidget()
    WideWidgetReceiver::class.java.name -> WideWidget()
    SmallCardWidgetReceiver::class.java.name -> SmallCardWidget()
    WideCardWidgetReceiver::class.java.name -> WideCardWidget()
    else -> null
  }
}

/** Перемикач «сьогодні / завтра»: записує день у стан віджета й перемальовує лише цей віджет. */
class DayAction : ActionCallback {
  override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    // A missing parameter is stored as an empty string, which the widget reads as today.
    updateAppWidgetState(context, glanceId) { prefs -> prefs[WIDGET_DAY] = parameters[DAY_PARAM].orEmpty() }
    // Only this widget is redrawn. When widgetOf returns null, the day is saved but nothing is
    // redrawn here.
    widgetOf(context, glanceId)?.update(context, glanceId)
  }
}

/** Ширший за це віджет показує [WIDE_LINES] відрізків і шкалу годин, вужчий — [NARROW_LINES]. */
private val WIDE_FROM = 200.dp

/** Висота рядка відрізка, dp; кружок рейки — посередині. */
private const val ROW_HEIGHT = 34

/**
 * Віджет стану локації: назва й черга, найближчі відрізки, смужка годин доби, час перевірки,
 * кнопка оновлення й перемикач «сьогодні / завтра». Без локацій — порожній малюнок із закликом
 * додати її. [card] — відрізок «зараз» плашкою замість рейки.
 */
open class StatusWidget : GlanceAppWidget() {

  /**
   * When true, the "now" row becomes a Slab, Line draws no rail, and the row for the stretch just
   * over is left out.
   */
  open val card: Boolean = false

  /**
   * Exact size mode gives LocalSize the widget's real width, which the WIDE_FROM comparison needs.
   */
  override val sizeMode = SizeMode.Exact
  /**
   * This store is what currentState reads here and what updateAppWidgetState writes in DayAction.
   */
  override val stateDefinition = PreferencesGlanceStateDefinition

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    // Assumes the application class is App. Any other class throws ClassCastException here.
    val app = context.applicationContext as App
    provideContent {
      val prefs = currentState<Preferences>()
      val pinnedId = prefs[WIDGET_LOCATION]
      val wantTomorrow = prefs[WIDGET_DAY] == DAY_TOMORROW
      // Collecting these values recomposes the widget whenever Widgets changes them.
      val version by Widgets.version.collectAsState()
      val refreshing by Widgets.refreshing.collectAsState()
      val style = WidgetStyle.of(prefs)
      val wp = WidgetPalette(style.light)
      // The layout switches at 200 dp: three rows and an hour scale above it, two rows and no
      // scale below it.
      val wide = LocalSize.current.width >= WIDE_FROM

      // The chosen location, or else the first one, pinned ones first.
      val location = remember(version, pinnedId) {
        val all = app.repository.locations.value
        // Sorting on a Boolean in descending order puts pinned locations first. The stable sort
        // keeps repository order among equal entries. An empty list gives null, and null leads to
        // the Empty page.
        all.firstOrNull { it.id == pinnedId } ?: all.sortedByDescending { it.pinned }.firstOrNull()
      }
      // A new version from Widgets reads the data and the clock anew.
      val text = remember(version, location?.id, wantTomorrow) {
        // Because the time is read inside remember, minuteNow and the stretches stay fixed until
        // one of the keys changes.
        location?.let { widgetText(app, it, LocalDateTime.now(KYIV_ZONE), wantTomorrow) }
      }

      CompositionLocalProvider(LocalWidgetPalette provides wp, LocalWidgetStyle provides style) {
        Column(
          modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(wp.card.copy(alpha = style.ground))
            .cornerRadius(style.corner(22))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clickable(actionStartActivity(launch(context, text))),
        ) {
          // A null text means there is no location at all.
          if (text == null) Empty() else Status(text, wide, refreshing)
        }
      }
    }
  }

  /** Tap opens the location on the day shown, or adding a location when there is none. */
  private fun launch(context: Context, text: WidgetText?): Intent {
    // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and delivers this intent to
    // it, instead of stacking a new copy.
    val launch = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Intent.filterEquals ignores extras, so the URI keeps the tap intents apart.
    if (text == null) {
      launch.data = Uri.parse("vartovyi://add")
      launch.putExtra("add_location", true)
    } else {
      launch.data = Uri.parse("vartovyi://location/${text.locationId}" + if (text.tomorrow) "/tomorrow" else "")
      launch.putExtra("location", text.locationId).putExtra("tomorrow", text.tomorrow)
    }
    return launch
  }

  @Composable
  private fun ColumnScope.Empty() {
    val wp = LocalWidgetPalette.current
    // The art takes the height left over through defaultWeight, and Fit keeps its aspect ratio.
    Image(
      provider = ImageProvider(emptyArtBitmap(wp)),
      contentDescription = null,
      modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
      contentScale = ContentScale.Fit,
    )
    Text(
      "Додай локацію в застосунку",
      modifier = GlanceModifier.fillMaxWidth().padding(top = 6.dp),
      style = TextStyle(color = colour(wp.muted), fontSize = 12.sp, textAlign = TextAlign.Center),
      maxLines = 2,
    )
  }

  @Composable
  private fun ColumnScope.Status(text: WidgetText, wide: Boolean, refreshing: Boolean) {
    val wp = LocalWidgetPalette.current
    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        "${text.icon} ${text.name}",
        modifier = GlanceModifier.defaultWeight(),
        style = TextStyle(color = colour(wp.text), fontSize = 15.sp, fontWeight = FontWeight.Medium),
        maxLines = 1,
      )
      Text("черга ${text.queue}", style = TextStyle(color = colour(wp.muted), fontSize = 12.sp), maxLines = 1)
    }
    // The emergency caption uses the same gold-or-blue choice that stripBitmap uses to colour the
    // hours ahead during an emergency.
    if (text.emergency) {
      Text(
        EmergencyLook(text.aged).caps,
        style = TextStyle(color = colour(if (text.aged) wp.gold else wp.blue), fontSize = 11.sp, fontWeight = FontWeight.Medium),
        maxLines = 1,
      )
    }
    Spacer(GlanceModifier.height(4.dp))

    val lines = if (wide) WIDE_LINES else NARROW_LINES
    // Rows beyond the line limit are dropped, so a narrow widget shows only the first two
    // stretches.
    val shown = text.stretches.take(lines)
    // Phase -1 is the stretch just over, 0 the one under way, 1 those ahead; tomorrow has no now.
    val rows = buildList {
      // The row for the stretch just over appears only on a wide, non-card, today widget. For
      // example, a wide widget with three stretches shows before (−1), s0 (0), s1 (1) and s2 (1).
      if (wide && !card && !text.tomorrow) text.before?.let { add(it to -1) }
      shown.forEachIndexed { i, stretch -> add(stretch to if (i == 0 && !text.tomorrow) 0 else 1) }
      // widgetText sets beyond only when exactly one stretch lies ahead, so a single stretch is
      // followed by a "Завтра" row. The tomorrow page never has beyond.
      if (shown.size < lines) text.beyond?.let { add(it to 1) }
    }
    Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
      // No rows at all means the snapshot gave nothing for this day.
      if (rows.isEmpty()) {
        Text(
          if (text.tomorrow) "Графіка на завтра ще немає" else "Графіка ще немає",
          style = TextStyle(color = colour(wp.muted), fontSize = 13.sp),
        )
      }
      // isFirst and isLast tell the rail to leave out the line above the top dot and below the
      // bottom one, so the rail spans only the rows shown.
      rows.forEachIndexed { i, (stretch, phase) ->
        if (card && phase == 0) Slab(stretch) else Line(stretch, phase, i == 0, i == rows.lastIndex, text.tomorrow)
      }
    }

    // With no hours for the day, the strip is left out. The bitmap is 720×90 px with a scale or
    // 720×60 px without, and FillBounds stretches it to 26 dp or 14 dp.
    text.hours?.let { hours ->
      Image(
        provider = ImageProvider(
          stripBitmap(wp, hours, text.minuteNow, faded = text.emergency, aged = text.aged, scale = wide, against = text.against),
        ),
        contentDescription = "Графік доби",
        modifier = GlanceModifier.fillMaxWidth().height(if (wide) 26.dp else 14.dp).padding(vertical = 2.dp),
        contentScale = ContentScale.FillBounds,
      )
    }

    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        text.checked,
        modifier = GlanceModifier.defaultWeight(),
        style = TextStyle(color = colour(wp.muted), fontSize = 10.sp),
        maxLines = 1,
      )
      // Tomorrow is offered only once its schedule is out; the way back is always there.
      if (text.hasTomorrow || text.tomorrow) {
        Text(
          if (text.tomorrow) "Сьогодні" else "Завтра",
          modifier = GlanceModifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clickable(actionRunCallback<DayAction>(actionParametersOf(DAY_PARAM to if (text.tomorrow) "" else DAY_TOMORROW))),
          style = TextStyle(color = colour(wp.gold), fontSize = 11.sp, fontWeight = FontWeight.Medium),
          maxLines = 1,
        )
      }
      // While a refresh is running, the spinner takes the place of the refresh button, so it
      // cannot be tapped again until refreshing turns false.
      if (refreshing) {
        CircularProgressIndicator(modifier = GlanceModifier.size(18.dp), color = colour(wp.gold))
      } else {
        Image(
          provider = ImageProvider(R.drawable.ic_refresh),
          contentDescription = "Оновити",
          modifier = GlanceModifier.size(20.dp).clickable(actionRunCallback<RefreshAction>()),
          colorFilter = ColorFilter.tint(colour(wp.muted)),
        )
      }
    }
  }

  /** Рядок відрізка з рейкою: кружок у тон відрізка, лінія до сусідніх рядків. */
  @Composable
  private fun Line(stretch: Stretch, phase: Int, isFirst: Boolean, isLast: Boolean, tomorrow: Boolean) {
    val wp = LocalWidgetPalette.current
    // A stretch that is already over is drawn in muted ink. The now row and the rows ahead use
    // normal text colour.
    val ink = if (phase < 0) wp.muted else wp.text
    Row(modifier = GlanceModifier.fillMaxWidth().height(ROW_HEIGHT.dp), verticalAlignment = Alignment.CenterVertically) {
      // In card mode Line only draws the rows that are not "now", as text without a rail.
      if (!card) {
        Image(
          provider = ImageProvider(
            railBitmap(wp, toneOf(wp, stretch, wp.emerald), phase, isFirst, isLast, ROW_HEIGHT, ROW_HEIGHT / 2),
          ),
          contentDescription = null,
          modifier = GlanceModifier.width(RAIL_WIDTH.dp).height(ROW_HEIGHT.dp),
          contentScale = ContentScale.FillBounds,
        )
        Spacer(GlanceModifier.width(8.dp))
      }
      Column(modifier = GlanceModifier.defaultWeight()) {
        Text(
          stretch.span,
          style = TextStyle(color = colour(ink), fontSize = 14.sp, fontFamily = FontFamily.Monospace),
          maxLines = 1,
        )
        // For example, phase 1 with label "Світло є", startsTomorrow set and the today page gives
        // "світло є · завтра". Phase 0 adds "зараз" in front.
        Text(labelOf(stretch, phase, tomorrow), style = TextStyle(color = colour(wp.muted), fontSize = 11.sp), maxLines = 1)
      }
      Text(stretch.length, style = TextStyle(color = colour(ink), fontSize = 12.sp), maxLines = 1)
    }
  }

  /** Відрізок «зараз» у картковому вигляді: плашка, залита тоном відрізка. */
  @Composable
  private fun Slab(stretch: Stretch) {
    val wp = LocalWidgetPalette.current
    Row(
      modifier = GlanceModifier
        .fillMaxWidth()
        .background(toneOf(wp, stretch, wp.emerald).copy(alpha = wp.wash))
        .cornerRadius(10.dp)
        .padding(horizontal = 10.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = GlanceModifier.defaultWeight()) {
        Text(
          stretch.span,
          style = TextStyle(color = colour(wp.text), fontSize = 16.sp, fontFamily = FontFamily.Monospace),
          maxLines = 1,
        )
        // Phase 0 with the today flag always puts "зараз" first and never hides "завтра".
        Text(labelOf(stretch, 0, false), style = TextStyle(color = colour(wp.text), fontSize = 11.sp), maxLines = 1)
      }
      Text(stretch.length, style = TextStyle(color = colour(wp.text), fontSize = 13.sp), maxLines = 1)
    }
  }
}

/** «зараз · світло є», «світла немає · завтра»: стан відрізка з позначками дня. */
private fun labelOf(stretch: Stretch, phase: Int, tomorrow: Boolean): String = listOfNotNull(
  "зараз".takeIf { phase == 0 },
  stretch.label.replaceFirstChar { it.lowercase() },
  // On the tomorrow page every stretch is tomorrow's, so it is not said again.
  "завтра".takeIf { stretch.startsTomorrow && !tomorrow },
  "до завтра".takeIf { stretch.endsTomorrow },
).joinToString(" · ")

/** Колір відрізка: розбіжності з графіком мають власні тони, відключення — червоний. */
private fun toneOf(wp: WidgetPalette, stretch: Stretch, base: Color): Color =
  when {
    // The order matters. A stretch against the schedule is checked before isOff, so a power-off
    // against the schedule gets offSchedule rather than red, and power-on against the schedule
    // gets the againstOutage tone.
    stretch.against && stretch.isOff -> offSchedule
    stretch.against -> againstOutage(wp.isLight)
    stretch.isOff -> wp.red
    else -> base
  }

/**
 * A midnight end is written as 24:00, so a run from 22:00 to the next 00:00 reads "22:00 – 24:00".
 * A midnight start stays 00:00.
 */
private fun clockOf(moment: LocalDateTime, isEnd: Boolean): String =
  if (isEnd && moment.toLocalTime().toSecondOfDay() == 0) "24:00" else moment.format(CLOCK)

/**
 * Turns a Run into a display Stretch. It is used for the rows ahead and for the row just over.
 */
private fun stretch(run: Run): Stretch {
  // A run that starts and ends exactly at midnight is shown as a whole day, with no clock span.
  val isFullDay =
    run.start.toLocalTime().toSecondOfDay() == 0 && run.end.toLocalTime().toSecondOfDay() == 0
  val time =
    if (isFullDay) "Сьогодні" else "${clockOf(run.start, false)} – ${clockOf(run.end, true)}"
  val status =
    (if (run.isOff) "Світла немає" else "Світло є") +
      (if (isFullDay) " увесь день" else "")
  // For example, 22:00 to 02:00 the next day sets endsTomorrow and adds "до завтра". 22:00 to
  // 24:00 does not, because the end falls at midnight.
  val endsTomorrow = !isFullDay && run.end.toLocalDate().isAfter(run.start.toLocalDate()) &&
    run.end.toLocalTime().toSecondOfDay() != 0

  return Stretch(
    span = time,
    label = status,
    isOff = run.isOff,
    length = shortDuration(Duration.between(run.start, run.end).toMinutes().toInt()),
    endsTomorrow = endsTomorrow,
    startsTomorrow = run.start.toLocalDate().isAfter(LocalDate.now(KYIV_ZONE)),
  )
}

/** Збирає [WidgetText] із уже завантажених даних регіону; [wantTomorrow] показує лише наступний день. */
fun widgetText(
  app: App,
  location: Location,
  now: LocalDateTime,
  wantTomorrow: Boolean = false,
): WidgetText {
  // A location whose region is not loaded gives a null snapshot. Then stretches are empty, hours
  // are null, and the footer says "Ще не оновлено".
  val region = app.repository.regions.value[location.region]
  val snapshot = region?.snapshot
  // Tomorrow's hours are read on both pages. They set hasTomorrow and choose the label of the
  // "Завтра" row on the today page.
  val tomorrow = snapshot?.hours(now.toLocalDate().plusDays(1), location.group)

  if (wantTomorrow) {
    return WidgetText(
      name = location.name,
      icon = location.icon,
      queue = groupNumber(location.group),
      stretches = (tomorrow?.let { dayStretches(it) } ?: emptyList()).take(3).map { (interval, isOff) ->
        val isFullDay = interval.minutes == MINUTES_IN_DAY
        Stretch(
          span =
            if (isFullDay) "Завтра" else "${clock(interval.startMin)} – ${clock(interval.endMin)}",
          label =
            (if (isOff) "Світла не буде" else "Світло буде") + (if (isFullDay) " увесь день" else ""),
          isOff = isOff,
          length = shortDuration(interval.minutes),
          startsTomorrow = !isFullDay,
        )
      },
      beyond = null,
      checked = region?.checkedAt?.format(CLOCK)?.let { "Оновлено о $it" } ?: "Ще не оновлено",
      hours = tomorrow,
      minuteNow = -1,
      locationId = location.id,
      emergency = false,
      tomorrow = true,
      hasTomorrow = tomorrow != null,
    )
  }

  // The stretch count from stretchesFrom decides the tomorrow row below: exactly one run gives the
  // "Завтра" row.
  val runs = stretchesFrom(snapshot, location.group, now, 3)
  // останній відрізок сьогодні, що вже завершився
  val pastStretch = snapshot?.let { stateRuns(
    it, location.group,
    now.toLocalDate(),
  ) }?.lastOrNull { !it.end.isAfter(now) }?.let(::stretch)
  // Коли попереду лише один відрізок, додаємо рядок про завтра
  val tomorrowStretch = runs.singleOrNull()?.let { soon ->
    Stretch(
      span = "Завтра",
      label =
        if (tomorrow == null) "Графіка ще немає" else {
          // The row takes the state of the one remaining run, including its isOff tone. When
          // tomorrow's hours are missing, it says the schedule is not out yet.
          if (soon.isOff) "Світла не буде" else "Світло буде"
        },
      isOff = soon.isOff,
    )
  }

  // Під час аварійних відключень розбіжності з графіком не показуємо
  val mismatches =
    if (emergencyOf(location, app.repository.emergencies.value) != null) emptyList() else {
      // Mismatches are checked against today's scheduled hours and the feed's events, lab data and
      // rules at the current moment.
      val todayHours = snapshot?.hours(now.toLocalDate(), location.group)
      todayMismatches(location, todayHours, app.feed.events.value, app.feed.lab.value, app.feed.rules, now)
    }
  // When several mismatches are ongoing, the last one in the list is used.
  val ongoing = mismatches.lastOrNull { it.ongoing }
  val stretches = runs.map { stretch(it) }.toMutableList()
  // поточна розбіжність замінює перший відрізок
  if (ongoing != null && stretches.isNotEmpty()) {
    // Only OFF_EXTRA counts as power off. Every other kind is shown as power on despite the
    // schedule.
    val isOff = ongoing.kind == MismatchKind.OFF_EXTRA
    // The arguments are positional: span, label and isOff. The span starts at the mismatch's start
    // minute, and no length is set.
    stretches[0] = Stretch(
      "з ${clock(ongoing.startMin)}",
      if (isOff) "Світла немає поза графіком" else "Світло є попри графік",
      isOff,
      against = true,
    )
  }

  return WidgetText(
    name = location.name,
    icon = location.icon,
    queue = groupNumber(location.group),
    stretches = stretches,
    beyond = tomorrowStretch,
    checked = region?.checkedAt?.format(CLOCK)?.let { "Оновлено о $it" } ?: "Ще не оновлено",
    hours = snapshot?.hours(now.toLocalDate(), location.group),
    minuteNow = now.hour * 60 + now.minute,
    locationId = location.id,
    emergency = emergencyOf(location, app.repository.emergencies.value) != null,
    aged = emergencyOf(location, app.repository.emergencies.value)?.agedTold == true,
    hasTomorrow = tomorrow != null,
    before = pastStretch,
    against = mismatches,
  )
}

/**
 * The rail is 14 dp wide and drawn at 4× that size, so it stays sharp once scaled to the row.
 */
private const val RAIL_WIDTH = 14
private const val RAIL_SCALE = 4

/** Вертикальна лінія з кружком відрізка; [phase] < 0 — приглушений, > 0 — лише контур. */
private fun railBitmap(
  wp: WidgetPalette,
  tone: Color,
  phase: Int,
  isFirst: Boolean,
  isLast: Boolean,
  height: Int,
  dotAt: Int,
): Bitmap {
  val bitmap = Bitmap.createBitmap(RAIL_WIDTH * RAIL_SCALE, height * RAIL_SCALE, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  val cx = bitmap.width / 2f
  val dot = dotAt.toFloat() * RAIL_SCALE
  val base = RAIL_SCALE.toFloat()
  // The now dot has a radius of 6.5 × 4 = 26 px. The dots for the rows before and ahead have 18
  // px.
  val radius = (if (phase == 0) 6.5f else 4.5f) * base

  fun line(startY: Float, endY: Float) {
    paint.color = wp.outline.toArgb()
    paint.strokeWidth = 2f * base
    canvas.drawLine(cx, startY, cx, endY, paint)
  }
  // лінія переривається навколо кружка з зазором
  val span = radius + 12f
  // The upper line is skipped on the top row, and also when the gap would reach the top edge.
  if (!isFirst && dot - span > 0f) line(0f, dot - span)
  if (!isLast) line(dot + span, bitmap.height.toFloat())

  paint.color = (if (phase < 0) wp.muted else tone).toArgb()
  // Dots ahead are rings. The stroke is centred at radius − 4 px and is 8 px wide, so its outer
  // edge lines up with the filled dots' radius.
  if (phase > 0) {
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f * base
    canvas.drawCircle(cx, dot, radius - base, paint)
  } else {
    canvas.drawCircle(cx, dot, radius, paint)
  }
  return bitmap
}

/** Смужка з 24 годинних стовпчиків, за бажанням зі шкалою годин під нею. */
internal fun stripBitmap(
  wp: WidgetPalette,
  hours: List<String>,
  minuteNow: Int,
  faded: Boolean = false,
  aged: Boolean = false,
  scale: Boolean = true,
  against: List<Mismatch> = emptyList(),
): Bitmap {
  val stripWidth = STRIP_WIDTH
  val stripHeight = BARS_HEIGHT
  val barGap = 6f
  val barWidth = (stripWidth - barGap * 23) / 24
  // The scale adds 30 px below the 60 px bars, so the bitmap is 90 px tall with the scale and 60
  // px without.
  val scaleHeight = if (scale) SCALE_HEIGHT else 0
  val bitmap = Bitmap.createBitmap(stripWidth, scaleHeight + stripHeight, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  paint.color = wp.muted.toArgb()
  paint.textSize = 22f
  if (scale) {
    // Labels sit at hour × 30 px. 00 is left-aligned at x 0 and 24 is right-aligned at x 720, so
    // both stay inside the bitmap. The baseline is 5 px above the bottom.
    SCALE_HOURS.forEachIndexed { k, hour ->
      paint.textAlign =
        when (k) {
          0 -> Paint.Align.LEFT
          SCALE_HOURS.lastIndex -> Paint.Align.RIGHT
          else -> Paint.Align.CENTER
        }
      canvas.drawText(String.format("%02d", hour), hour * stripWidth / 24f, stripHeight + scaleHeight - 5f, paint)
    }
  }
  val half = halfHours(hours)
  val outages = intervals(hours)
  for (hour in 0 until 24) {
    // fill counts how many of the hour's two halves are set in halfHours, which is read at indexes
    // hour*2 and hour*2+1.
    val fill = (if (half[hour * 2]) 1 else 0) + (if (half[hour * 2 + 1]) 1 else 0)
    val nowHere = minuteNow >= 0 && minuteNow / 60 == hour
    // An outage overlaps the hour unless it starts at or after the hour's end or ends at or before
    // its start. For example, hour 14 covers minutes 840 to 900, so 870–960 overlaps.
    val outage = outages.firstOrNull { !(it.startMin >= (hour + 1) * 60 || it.endMin <= hour * 60) }
    val match = against.firstOrNull { marksHour(it, hour) }
    val extra = match?.kind == MismatchKind.OFF_EXTRA
    // In an emergency, the current hour and every later one are drawn half-height in blue or gold,
    // whatever the schedule says.
    val ahead = faded && hour >= minuteNow / 60
    // Height follows this order: emergency ahead, then a mismatch outside the current hour, then
    // the fill count plus 0.14 for the current hour. For example, the current hour with both
    // halves set gives 0.96, so top = 60 × 0.04 = 2.4 px.
    val fills =
      if (ahead) 0.5f
      else if (match != null && !nowHere) (if (extra) .82f else .58f)
      else (when (fill) {
        1 -> .58f
        2 -> .82f
        else -> .36f
      }) + (if (nowHere) 0.14f else 0f)
    // Colour follows this order: emergency ahead, current hour in gold, mismatch tone, no outage
    // in emerald, then the outage's phase.
    val color =
      when {
        ahead -> if (aged) wp.gold else wp.blue
        nowHere -> wp.gold
        match != null -> {
          val tone = if (extra) offSchedule else againstOutage(wp.isLight)
          // Mismatches that are no longer ongoing are drawn at 55% alpha.
          if (match.ongoing) tone else tone.copy(alpha = 0.55f)
        }
        // година поза відключеннями
        outage == null -> if ((hour + 1) * 60 <= minuteNow) wp.emerald.copy(alpha = 0.4f) else wp.emerald
        else ->
          when (phaseOf(outage, minuteNow)) {
            Phase.PASSED -> wp.redPassed
            Phase.NOW -> wp.grey
            Phase.AHEAD -> wp.red
          }
      }
    paint.color = color.toArgb()
    // Bars start every 30.25 px. Hour 23 starts at 695.75 px and ends at 720, the bitmap's edge.
    val left = hour.toFloat() * (barWidth + barGap)
    // Bars grow upward from y 60. The scale, when present, fills y 60 to 90 below them.
    val top = stripHeight * (1f - fills)
    canvas.drawRoundRect(RectF(left, top, left + barWidth, stripHeight.toFloat()), 5f, 5f, paint)
  }
  return bitmap
}

/**
 * Wraps one fixed colour. Day and night variants come from the palette passed in, not from the
 * provider.
 */
private fun colour(color: Color): ColorProvider {
  return ColorProvider(color)
}

/** Ілюстрація для порожнього віджета: пагорби, лінія електропередач і сонце або місяць із зорями. */
internal fun emptyArtBitmap(wp: WidgetPalette): Bitmap {
  // Every coordinate below is in pixels of this 480×260 px canvas, which the Empty composable
  // scales to fit.
  val w = 480f
  val h = 260f
  val bitmap = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  val muted = wp.muted.toArgb()
  val gold = wp.gold
  // основи опор лінії електропередач
  val poles = listOf(48f to 208f, 124.799995f to 176.8f, 364.8f to 223.6f, 441.6f to 226.2f)

  // провиси дротів між сусідніми опорами
  paint.style = Paint.Style.STROKE
  paint.strokeWidth = 2.5f
  paint.color = muted
  for ((a, b) in poles.zipWithNext()) {
    // Each wire hangs from a point 5.2 px below its pole top. That matches the upper crossarm,
    // since 0.02 × 260 = 5.2.
    val y0 = a.second - 88.4f + 5.2f
    val y1 = b.second - 88.4f + 5.2f
    val p =
      Path().apply {
        moveTo(a.first, y0)
        // The control point sits 20.8 px below the lower of the two ends, so each wire sags below
        // both poles.
        quadTo((a.first + b.first) / 2, max(y0, y1) + 20.8f, b.first, y1)
      }
    canvas.drawPath(p, paint)
  }

  paint.style = Paint.Style.FILL
  // isDaylight chooses between the sun scene and the moon-and-stars scene. Both share the same
  // centre point, 240 by 109.2 px.
  if (isDaylight()) {
    // сонце з ореолом
    listOf(0.16f to 0.4f, 0.22f to 0.31f, 1.0f to 0.22f).forEach { (a, r) ->
      paint.color = gold.copy(alpha = a).toArgb()
      canvas.drawCircle(240f, 109.2f, 260f * r, paint)
    }
  } else {
    val star = Color(if (wp.isLight) 0xFF9C957E else 0xFFE8E2C6)
    paint.color = star.copy(alpha = 0.75f).toArgb()
    val dots =
      listOf(
        0.12f to 0.14f, 0.2f to 0.34f, 0.31f to 0.1f, 0.38f to 0.28f,
        0.64f to 0.12f, 0.7f to 0.3f, 0.8f to 0.08f, 0.86f to 0.24f,
        0.93f to 0.4f, 0.06f to 0.46f, 0.47f to 0.06f, 0.58f to 0.04f,
      )
    for ((fx, fy) in dots) {
      // Stars whose x fraction, truncated to a whole percent, divides by 3 get a radius of 3.64
      // px. All others get 2.34 px.
      canvas.drawCircle(w * fx, fy * h, (if ((fx * 100).toInt() % 3 == 0) 0.014f else 0.009f) * h, paint)
    }
    // місяць-серп з ореолом
    paint.color = star.copy(alpha = 0.1f).toArgb()
    canvas.drawCircle(240f, 109.2f, 88.4f, paint)
    val moon = Path().apply { addCircle(240f, 109.2f, 57.2f, Path.Direction.CW) }
    val cut = Path().apply { addCircle(266f, 93.6f, 49.399998f, Path.Direction.CW) }
    // Cutting the offset circle out of the disc leaves a crescent open toward the upper right.
    moon.op(cut, Path.Op.DIFFERENCE)
    paint.color = star.toArgb()
    canvas.drawPath(moon, paint)
  }
  // дальній пагорб
  paint.color = wp.emerald.copy(alpha = if (wp.isLight) 0.45f else 0.35f).toArgb()
  // Painting order sets depth: sky, then far hill, then poles, then near hill, with each layer
  // covering the ones before it.
  val mountain =
    Path().apply {
      moveTo(0f, 223.6f)
      quadTo(144f, 114.4f, 297.6f, 192.40001f)
      quadTo(393.6f, 234f, w, 208f)
      lineTo(w, h)
      lineTo(0f, h)
      close()
    }
  canvas.drawPath(mountain, paint)

  // опори з двома поперечинами
  paint.color = muted
  paint.strokeWidth = 3.5f
  // The round cap applies only to the pole strokes drawn after this line. The wires were drawn
  // earlier with the paint's previous cap.
  paint.strokeCap = Paint.Cap.ROUND
  for ((cx, base) in poles) {
    // Poles are 88.4 px tall. The crossarms sit 5.2 px and 26 px below the top and reach 16.8 px
    // to each side.
    val top = base - 88.4f
    canvas.drawLine(cx, base, cx, top, paint)
    listOf(0.02f, 0.1f).forEach { k ->
      val y = top + k * h
      canvas.drawLine(cx - 16.8f, y, cx + 16.8f, y, paint)
    }
  }
  // ближній пагорб
  paint.color =
    wp.emerald.copy(alpha = if (wp.isLight) 0.85f else 0.7f).toArgb()
  val front =
    Path().apply {
      moveTo(0f, 239.2f)
      quadTo(105.6f, 202.79999f, 230.4f, 234f)
      quadTo(355.2f, h, w, 223.6f)
      lineTo(w, h)
      lineTo(0f, h)
      close()
    }
  canvas.drawPath(front, paint)
  return bitmap
}

/**
 * Nine scale labels, one every three hours, including 24 at the right edge. stripBitmap aligns the
 * first and last label inward.
 */
private val SCALE_HOURS: List<Int> = listOf(0, 3, 6, 9, 12, 15, 18, 21, 24)
