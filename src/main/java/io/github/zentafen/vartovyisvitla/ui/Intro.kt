/*
 * Decides whether the first-run intro is due, from an "intro_seen" flag in the "ui" preferences
 * and the app's install and update times, and draws that intro as a six-page pager. Each page
 * pairs a title and text with a picture built from fixed sample data: hour lists made by
 * demoHours, the minute DEMO_NOW and two weekly series. Back, Skip and the main button move the
 * pager through introScreenBack and introScreenDone, and finishing or skipping calls onDone. The
 * summary page draws its weekly chart on a Canvas with chartX, chartY and drawWeek, and the last
 * page's button calls onBackground.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.R
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Whether the first-launch intro is shown. */
internal object Intro {
    /**
     * Whether the first-launch intro should be shown.
     *
     * Shown on a fresh install only, never on an update. The update is told apart
     * by install time against update time: equal on first install. On an update the
     * intro is marked as seen.
     */
    fun due(context: Context): Boolean = try {
        val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // The flag lives in the private "ui" preferences under "intro_seen"; once it is true,
        // every later call returns false here and skips the package lookup below.
        val decided = prefs.getBoolean("intro_seen", false)
        if (decided) {
            false
        } else {
            // Flags 0 ask for the basic package info only, which already carries both install
            // timestamps.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // On a fresh install both times are equal until an update changes lastUpdateTime, so
            // equality alone selects the first-install case.
            val firstInstall = info.firstInstallTime == info.lastUpdateTime
            if (!firstInstall) {
                // Recording the flag here means an updated install answers false from the
                // preference check on every later call, without querying the package manager
                // again.
                seen(context)
                Journal.info("Intro", "an update, not an install: no intro")
            }
            firstInstall
        }
    } catch (e: Exception) {
        // Any failure, from the preferences or the package lookup, counts as not due, so on an
        // error the intro is skipped rather than shown.
        Journal.error("Intro", "whether the intro is due cannot be told", e)
        false
    }

    /** Shown means not to be shown again. */
    fun seen(context: Context) {
        try {
            // SharedPreferences.apply changes the in-memory value at once and writes to disk in
            // the background, so a following due call already reads true.
            context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_seen", true).apply()
        } catch (e: Exception) {
            Journal.error("Intro", "the intro cannot be marked as seen", e)
        }
    }
}

/** One onboarding page: its [title], [text] and a [picture] slot. */
private class IntroPage(val title: String, val text: String, val picture: @Composable () -> Unit)

private const val PAGES = 6
private const val PREFS = "ui"
private const val KEY_SEEN = "intro_seen"
private const val TAG = "Intro"
/**
 * Index into WEEK_OFF of the point that drawWeek marks in the off-schedule colour; 4 is the fifth
 * day, labelled "пт", whose value is 14.8.
 */
private const val WEEK_OFF_EXTRA = 4

/** Поточний час для демо-секцій. */
private const val DEMO_NOW = 10 * 60 + 5 // 10:05

// ─────────────── демо-дані ───────────────

private fun span(sh: Int, sm: Int, eh: Int, em: Int): IntRange =
    (sh * 60 + sm) until (eh * 60 + em)

// Для кожної години доби: чи вимкнено першу та/або другу її половину.
private fun demoHours(vararg off: IntRange): List<String> =
    (0..23).map { h ->
        val a = h * 60
        // Only the first minute of each half is tested, a and a + 30. Example: span(3, 30, 7, 30)
        // is 210 until 450, so hour 3 (180, 210) gives "second", hour 4 (240, 270) gives "no", and
        // hour 7 (420, 450) gives "first", because until leaves 450 out.
        val b = a + 30
        // Spans are expected to start and end on half-hour marks; a span ending at 7:15 would
        // still mark the 7:00 half as off, since that half's first minute, 420, lies inside it.
        fun isOff(x: Int) = off.any { x in it }
        when {
            isOff(a) && isOff(b) -> "no"
            isOff(a) -> "first"
            isOff(b) -> "second"
            else -> "yes"
        }
    }

/**
 * Sample days for the pictures, each a list of 24 entries from midnight. HOME_TODAY is off
 * 03:30–07:30 and 13:30–21:00, and the home cards and the notification mock repeat those times as
 * text, so edit them together.
 */
private val HOME_TODAY = demoHours(span(3, 30, 7, 30), span(13, 30, 21, 0))
/**
 * HOME_TOMORROW is what the dial draws after the day switch, and also what it receives as its
 * tomorrow argument while showing today.
 */
private val HOME_TOMORROW = demoHours(span(6, 0, 10, 0), span(17, 0, 21, 0))
/**
 * WORK_TODAY and COTTAGE_TODAY feed the two small cards; the work widget card's 08:00–11:00 and
 * 11:00–14:00 lines follow the gap between WORK_TODAY's first two off spans.
 */
private val WORK_TODAY = demoHours(span(6, 30, 8, 0), span(11, 0, 14, 0), span(18, 0, 22, 0))
private val COTTAGE_TODAY = demoHours(span(8, 0, 12, 0), span(16, 0, 19, 30))

/**
 * Hours with light per weekday, Monday first, plotted on a 0..24 scale; index i belongs to the
 * i-th day label in SummaryPicture.
 */
private val WEEK_ON = listOf(12.7f, 15.9f, 16.4f, 18.5f, 9.1f, 13.2f, 16.5f)
/**
 * Hours without light for the same days; the filled area and the label placement in drawWeek both
 * read this list by index, so it must keep seven entries.
 */
private val WEEK_OFF = listOf(11.2f, 8.0f, 7.6f, 5.5f, 14.8f, 10.7f, 7.4f)

/**
 * Вступ із шести сторінок: у кожної своя ілюстрація, заголовок і текст.
 */
@Composable
fun IntroScreen(
    onDone: () -> Unit,
    onBackground: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one list for the life of this composable; pages[p] is indexed by pager page,
    // so its size has to match the page count given to the pager.
    val pages = remember {
        listOf(
            IntroPage(
                "Графік на колі",
                "Зелене — світло є, червоне — відключення за графіком. " +
                    "Стрілка показує «зараз», а в центрі — скільки ще чекати. " +
                    "Торкнись відрізка — побачиш деталі; «Завтра» — щойно графік оприлюднять.",
            ) { DialPicture() },
            IntroPage(
                "Усі адреси разом",
                "Дім, робота, батьки — кожна локація зі своєю чергою, і все видно одразу. " +
                    "Зірочкою познач головну — її покаже «Головна».",
            ) { LocationsPicture() },
            IntroPage(
                "Сповіщення й події",
                "Попередимо перед відключенням і скажемо, коли графік змінився чи " +
                    "з'явився на завтра. А все, що було насправді, — у «Подіях», " +
                    "з поміткою, коли не за графіком.",
            ) { EventsPicture() },
            IntroPage(
                "Зведення",
                "Скільки годин світло було насправді — по днях і за тиждень, " +
                    "і скільки з них не за графіком.",
            ) { SummaryPicture() },
            IntroPage(
                "Віджети",
                "Коло, картка чи смуга годин — прямо на екрані телефона, " +
                    "оновлюються самі. Додати: довге натискання на екрані → «Віджети» " +
                    "→ «Вартовий світла».",
            ) { WidgetsPicture() },
            IntroPage(
                "Робота у фоні",
                "Телефон присипляє застосунки у фоні, і тоді сповіщення запізнюються. " +
                    "У «Налаштуваннях → Робота у фоні» — кроки саме для твого телефона.",
                { BackgroundPicture(onBackground) },
            ),
        )
    }
    // The count 6, the six dots and the last-page check against 5 are literals that must stay
    // equal to the number of entries in pages; a larger count would index past the list, a smaller
    // one would hide pages.
    val pagerState = rememberPagerState(pageCount = { 6 })
    // Scope for the animated page scrolls started from click and back callbacks, which cannot
    // suspend on their own.
    val scope = rememberCoroutineScope()

    // Logs once when the screen enters composition; the next effect restarts on every page change
    // and logs the page as 1-based, so page index 0 is logged as "page 1".
    LaunchedEffect(Unit) { Journal.info("Intro", "shown") }
    LaunchedEffect(pagerState.currentPage) {
        Journal.debug("Intro", "page ${pagerState.currentPage + 1}")
    }

    // Read from currentPage on each recomposition; it decides whether Skip shows, which word the
    // main button carries, and is handed to introScreenDone.
    val isLast = pagerState.currentPage == 5
    // System back uses the same routine as the on-screen back text, so both step one page back or
    // close the intro from the first page.
    BackHandler { introScreenBack(pagerState, scope, onDone) }

    Column(
        modifier
            .fillMaxSize()
            .background(Palette.night)
            .padding(20.dp, 12.dp),
    ) {
        // Back is aligned to the start and Skip to the end of one 36dp bar, so hiding Skip on the
        // last page does not move Back.
        Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.CenterEnd) {
            Text(
                "‹ Назад",
                Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { introScreenBack(pagerState, scope, onDone) }
                    .padding(10.dp, 6.dp),
                color = Palette.muted,
                fontSize = 14.sp,
            )
            // Skip is hidden on the last page, where the main button already finishes; skipping
            // logs the page and calls onDone directly without scrolling.
            if (!isLast) {
                Text(
                    "Пропустити",
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { Journal.info("Intro", "skipped on page ${pagerState.currentPage + 1}"); onDone() }
                        .padding(10.dp, 6.dp),
                    color = Palette.muted,
                    fontSize = 14.sp,
                )
            }
        }

        // The pager takes all height left between the top bar and the bottom row, and each page
        // then splits its own height between the picture box and the text.
        HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth()) { p ->
            val page = pages[p]
            // The picture box has weight 1f, so it gets what the title and text leave; with the
            // text at least 112dp tall, pages whose text fits that height keep the picture area
            // the same size while swiping.
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    page.picture()
                }
                Text(page.title, Modifier.padding(top = 16.dp, bottom = 8.dp), color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                // Фіксована мінімальна висота
                Text(
                    page.text,
                    Modifier.heightIn(min = 112.dp),
                    color = Palette.muted,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
        }

        // Bottom row: the dots take the free width through weight 1f, which pushes the button to
        // the right edge.
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Крапки сторінок; поточна ширша й золота
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per page; with currentPage 2 the third dot is the 22dp one and the other
                // five stay 8dp at 30% alpha.
                repeat(6) { i ->
                    val sel = i == pagerState.currentPage
                    Box(
                        Modifier.height(8.dp).width(if (sel) 22.dp else 8.dp)
                            .clip(CircleShape)
                            .background(if (sel) Palette.gold else Palette.muted.copy(alpha = 0.3f)),
                    )
                }
            }
            // Shows "Далі" and scrolls forward until the last page, where it shows "Почати" and
            // finishes through introScreenDone.
            Text(
                if (isLast) "Почати" else "Далі",
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.gold)
                    .clickable { introScreenDone(isLast, onDone, scope, pagerState) }
                    .padding(26.dp, 11.dp),
                color = Palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** A single demo dial with a today/tomorrow switch above it. */
@Composable
private fun DialPicture() {
  // Remembered once, so the date handed to DaySwitch stays fixed while the picture is shown, even
  // across midnight.
  val today = remember { LocalDate.now() }
  // Default to today.
  var showTomorrow by remember { mutableStateOf(false) }
  // -1 means no segment is picked; the dial reports taps through onPick into this state and reads
  // it back as picked.
  var queuedIdx by remember { mutableIntStateOf(-1) }
  Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
    // Changing day also clears the pick, since an index picked on one day's dial would point at a
    // different segment of the other day.
    DaySwitch(today, showTomorrow, animate = true) { onTomorrow ->
      showTomorrow = onTomorrow; queuedIdx = -1
    }
    // fillMaxWidth(0.92f) with aspectRatio(1f) makes the dial a square 92% as wide as the page.
    Box(Modifier.padding(top = 8.dp).fillMaxWidth(0.92f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
      // On tomorrow the dial gets no current minute and no tomorrow list; on today it gets
      // DEMO_NOW, minute 605, and HOME_TOMORROW. onDetails does nothing here.
      DayDial(
        hours = if (showTomorrow) HOME_TOMORROW else HOME_TODAY,
        minuteNow = if (showTomorrow) null else DEMO_NOW,
        false,
        picked = queuedIdx,
        onPick = { queuedIdx = it },
        tomorrow = if (showTomorrow) null else HOME_TOMORROW,
        ground = Palette.night,
        disc = Palette.card,
        onDetails = {},
      )
    }
  }
}

/** A small gold star icon. */
@Composable
private fun DemoStar() {
  // contentDescription is null, so accessibility services skip the star.
  Icon(Icons.Filled.Star, contentDescription = null, Modifier.size(20.dp), tint = Palette.gold)
}

@Composable
private fun QueueWord(queue: String) {
  // A muted queue label with an 8dp gap after whatever precedes it in the row.
  Text(queue, Modifier.padding(start = 8.dp), color = Palette.muted, fontSize = 13.sp)
}


/**
 * Back goes to the previous page of the intro pager; on the first page it closes the intro.
 */
private fun introScreenBack(
  pagerState: PagerState,
  scope: CoroutineScope,
  onFinish: () -> Unit,
) {
  if (pagerState.currentPage > 0) {
    // animateScrollToPage suspends, so it runs in the screen's scope; the target is taken from
    // currentPage at the moment of the press.
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
  } else {
    Journal.info("Intro", "closed by back on the first page")
    // onFinish is reached only from the first page; on any later page back stays inside the intro.
    onFinish()
  }
}

/** The next/done button: finishes on the last page, otherwise steps the pager forward. */
private fun introScreenDone(
  isLastPage: Boolean,
  onFinish: () -> Unit,
  scope: CoroutineScope,
  pagerState: PagerState,
) {
  // isLastPage was computed during composition, so the choice follows the page that was current
  // when the button was last drawn.
  if (isLastPage) {
    Journal.info("Intro", "done")
    onFinish()
  } else {
    // Steps exactly one page forward; swiping through the pager works on its own alongside this.
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
  }
}

@Composable
private fun StretchLine(time: String, state: String, length: String, current: Boolean, off: Boolean = false) {
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A line that is not current uses plain text colour whatever off says; a current line is
        // red when off and leaf otherwise, so the home cards' first line, current and not off, is
        // leaf.
        Text(
            time,
            color = if (!current) Palette.text else if (off) Palette.red else Palette.leaf,
            fontSize = 19.sp,
            fontWeight = if (current) FontWeight.Medium else FontWeight.Normal,
        )
        // Weight 1f lets the state word fill the middle, which keeps the length at the right edge.
        Text(
            "  $state",
            modifier = Modifier.weight(1f),
            color = Palette.muted,
            fontSize = 13.sp,
        )
        Text(length, color = Palette.muted, fontSize = 12.sp)
    }
}

@Composable
private fun LocationsPicture() {
    // Home card on top, then two half-width cards below it, 10dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The home card: the main place, marked with the star.
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBox("\uD83C\uDFE0", 34.dp)
                Text("  \u0414\u0456\u043C", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                QueueWord("3.2")
                Spacer(Modifier.weight(1f))
                DemoStar()
            }
            StretchLine("07:30 \u2013 13:30", "\u0421\u0432\u0456\u0442\u043B\u043E \u0454", "\u0449\u0435 3 \u0433\u043E\u0434 25 \u0445\u0432", true)
            StretchLine("13:30 \u2013 21:00", "\u0421\u0432\u0456\u0442\u043B\u0430 \u043D\u0435\u043C\u0430\u0454", "7 \u0433\u043E\u0434 30 \u0445\u0432", false)
            Spacer(Modifier.height(10.dp))
            // Gets the same list and minute as the home dial, so both pictures show the same day
            // at the same moment.
            HourBars(HOME_TODAY, DEMO_NOW, height = 34.dp, interactive = false)
        }
        // Both small cards take weight 1f and split the row width equally; the cottage card is the
        // one passed as off.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SmallCard("💼", "Робота", "6.2", false, "ще 55 хв", WORK_TODAY, modifier = Modifier.weight(1f))
            SmallCard("🏡", "Дача", "5.2", true, "ще 1 год 55 хв", COTTAGE_TODAY, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SmallCard(
    icon: String,
    name: String,
    queue: String,
    isOff: Boolean,
    left: String,
    hours: List<String>,
    modifier: Modifier,
) {
    // The caller's modifier, a row weight here, goes on the outer Box, so the sizing set by the
    // row applies around the Panel.
    Box(modifier = modifier) {
        Panel {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(icon, fontSize = 13.sp)
                    Spacer(Modifier.width(4.dp))
                    Text("$name · $queue", fontSize = 11.sp, color = Palette.text, fontWeight = FontWeight.SemiBold)
                }
                // isOff picks both the status wording and its colour; the on colour is a fixed
                // literal rather than a Palette entry, so it does not change with the palette.
                Text(
                    if (isOff) "❌ СВІТЛА НЕМА · $left" else "✅ СВІТЛО · $left",
                    fontSize = 9.5.sp,
                    color = if (isOff) Palette.red else Color(0xFF3CB878),
                    fontWeight = FontWeight.SemiBold,
                )
                // The mini timeline receives the card's hour list and its icon string.
                MiniTimeline(hours, icon, Modifier.padding(top = 2.dp))
            }
        }
    }
}

// Content of the small card's panel: icon with queue word, title, status, detail and hour bars.
@Composable
private fun ColumnScope.smallCardContent(title: String, on: Boolean, detail: String, bars: List<String>, icon: String, word: String) {
                    Row(verticalAlignment = Alignment.CenterVertically) { IconBox(icon, 28.dp); QueueWord(word) }
                    Text(title, modifier = Modifier.padding(top = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    StatusPill(!on, Modifier.padding(top = 6.dp))
                    Text(detail, modifier = Modifier.padding(top = 8.dp), fontSize = 15.sp)
                    Spacer(Modifier.height(6.dp))
                    HourBars(bars, minuteNow = DEMO_NOW, height = 20.dp)
}

@Composable
private fun EventLine(time: String, on: Boolean, words: String, length: String, offSchedule: Boolean = false) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(time, modifier = Modifier.width(46.dp), color = Palette.muted, fontSize = 13.sp)
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (on) Palette.leaf else Palette.red))
            Text("  " + words, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(length, color = Palette.muted, fontSize = 12.sp)
        }
        if (offSchedule) {
            Text("поза графіком", modifier = Modifier.padding(start = 62.dp), color = io.github.zentafen.vartovyisvitla.ui.offSchedule, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Intro picture: a sample notification card stacked above a panel.
 */
@Composable
private fun EventsPicture() {
    // The notification mock sits above a panel with a charge widget, 14dp apart.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ---- notification card ----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.cardRaised)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "⚡ Вартовий світла · Дім · зараз",
                color = Palette.muted,
                fontSize = 12.sp,
            )
            Text(
                "Відключення через 30 хв",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                "13:30 – 21:00 (7 год 30 хв)",
                color = Palette.muted,
                fontSize = 14.sp,
            )
        }

        // ---- panel ----
        Panel {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // chargePct 0.63f and the "63%" label beside it are separate literals; change them
                // together.
                EventsWidget(
                    chargePct = 0.63f,
                    modifier = Modifier.size(width = 28.dp, height = 44.dp),
                    animate = false,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("★", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "63%",
                        color = Palette.muted,
                        fontSize = 13.sp,
                    )
                    Text("Вартовий…", fontSize = 11.sp, color = Palette.muted)
                }
            }
        }
    }
}

@Composable
private fun SideChip(label: String, color: Color?, selected: Boolean, modifier: Modifier) {
    // Only the selected chip gets the raised background; the others are transparent over the track
    // drawn by the caller.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Palette.cardRaised else Color.Transparent)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null colour means no dot, as for the "Усе" chip.
        if (color != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        }
        // A space separates the label from the dot when one is shown
        Text(
            (if (color != null) " " else "") + label,
            color = if (selected) Palette.text else Palette.muted,
            fontSize = 13.sp,
        )
    }
}

// The summary picture with its weekly chart and its helper functions.
@Composable
private fun SummaryPicture() {
    // Colours are read from Palette here, outside the Canvas lambda, and captured by the drawing
    // code below.
    val textMeasurer = rememberTextMeasurer()
    val gridColor = Palette.faint
    val lightColor = Palette.emerald
    val noLightColor = Palette.red
    val bg3 = Palette.faint
    val muted = Palette.muted
    val textColor = Palette.text
    androidx.compose.foundation.layout.Column {
        // Chip track: weights 1, 1.3 and 1.3 give the first chip 1/3.6, about 28% of the width,
        // and each other chip about 36%; SideChip has no click handler, so "Усе" stays selected.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(bg3)
                .padding(3.dp),
        ) {
            SideChip(label = "Усе", color = null, selected = true, modifier = Modifier.weight(1f))
            SideChip(label = "Без світла", color = noLightColor, selected = false, modifier = Modifier.weight(1.3f))
            SideChip(label = "Зі світлом", color = lightColor, selected = false, modifier = Modifier.weight(1.3f))
        }
        androidx.compose.foundation.Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .padding(top = 10.dp),
        ) {
            // Margins: 26dp on the left for the hour numbers, 14dp on the right, 14dp above the 24
            // line and 38dp below the baseline for the day names.
            val left = 26.dp.toPx()
            val bottom = size.height - 38.dp.toPx()
            val top = 14.dp.toPx()
            val usable = size.width - left - 14.dp.toPx()
            // Seven days leave six gaps, so the width is divided by 6; day 6 lands at left + 8dp +
            // usable, which is 6dp short of the right edge.
            val stepX = usable / 6f

            val style = TextStyle(color = muted, fontSize = 10.sp)
            // A horizontal grid line every 6 hours, each with its hour number drawn at x 0 and
            // centred vertically on the line.
            listOf(0, 6, 12, 18, 24).forEach { h ->
                val y = chartY(bottom, top, h.toFloat())
                // chartY maps hours linearly: with bottom 400 and top 50, 12 hours lands at 400 -
                // 350 * 12 / 24 = 225, halfway up.
                drawLine(
                    color = gridColor,
                    start = Offset(left, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                )
                val layout = textMeasurer.measure(h.toString(), style)
                drawText(
                    textLayoutResult = layout,
                    topLeft = Offset(0f, chartY(bottom, top, h.toFloat()) - layout.size.height / 2f),
                )
            }

            // Closed shape under the off series: through the seven points, down to the baseline at
            // the last day, back to the first day and closed.
            val pathOff = Path().apply {
                moveTo(chartX(left, this@Canvas, stepX, 0), chartY(bottom, top, WEEK_OFF[0]))
                (1 until 7).forEach { i ->
                    lineTo(chartX(left, this@Canvas, stepX, i), chartY(bottom, top, WEEK_OFF[i]))
                }
                lineTo(chartX(left, this@Canvas, stepX, 6), bottom)
                lineTo(chartX(left, this@Canvas, stepX, 0), bottom)
                close()
            }
            // The fill is drawn before both lines, so they paint over it.
            drawPath(pathOff, color = noLightColor.copy(alpha = 0.18f))

            // The off series goes first with its fifth point highlighted, then the on series with
            // none, so the on line lies on top wherever the two cross.
            drawWeek(left, stepX, bottom, top, lightColor, textMeasurer, WEEK_OFF, noLightColor, WEEK_OFF_EXTRA)
            drawWeek(left, stepX, bottom, top, lightColor, textMeasurer, WEEK_ON, lightColor, null)

            val labelStyle = TextStyle(color = textColor, fontSize = 12.sp)
            // Day names are centred under their points by subtracting half the measured width, and
            // placed 8dp below the baseline.
            listOf("пн", "вт", "ср", "чт", "пт", "сб", "нд").forEachIndexed { i, name ->
                val layout = textMeasurer.measure(name, labelStyle)
                val x = chartX(left, this, stepX, i) - layout.size.width / 2f
                drawText(layout, topLeft = Offset(x, bottom + 8.dp.toPx()))
            }
        }
        // The totals below the chart are fixed strings, not sums computed from WEEK_ON or
        // WEEK_OFF.
        TotalLine(
            dot = noLightColor,
            words = "Без світла",
            value = "65 год 30 хв",
        )
        // The off-schedule row is indented and uses the offSchedule colour for both its marker and
        // its text.
        TotalLine(
            dot = offSchedule,
            words = "з них поза графіком",
            value = "10 год 48 хв",
            indent = true,
            colour = offSchedule,
        )
        TotalLine(
            dot = lightColor,
            words = "Зі світлом",
            value = "102 год 30 хв",
        )
    }
}

/**
 * X of a day index: the left margin plus an 8dp inset plus index steps, so index 0 sits 8dp right
 * of left. Points, fill, labels and lines all go through it, so they stay aligned.
 */
private fun chartX(left: Float, scope: DrawScope, stepX: Float, index: Int): Float =
    left + with(scope) { 8.dp.toPx() } + index * stepX

/** Hours 0..24 upward from [bottom] to [top]: 0 lies on the baseline, 24 on the top line. */
private fun chartY(bottom: Float, top: Float, value: Float): Float =
    bottom - (bottom - top) * value / 24f

// ───────────────────── DRAW: week ─────────────────────
private fun DrawScope.drawWeek(
    startX: Float, stepX: Float, bottom: Float, top: Float,
    onColor: Color, measurer: TextMeasurer,
    values: List<Float>, lineColor: Color, highlightIndex: Int?
) {
    // Six segments join seven points; segment i runs from point i to point i + 1, so values must
    // hold at least seven entries.
    for (i in 0 until 6) {
        // відрізок, що веде до виділеної точки, малюється кольором відключення
        val segmentColor = if (highlightIndex != null && i + 1 == highlightIndex) offSchedule else lineColor
        // With highlightIndex 4 only segment 3, Thursday to Friday, takes the offSchedule colour;
        // the segment leaving Friday keeps lineColor.
        drawLine(
            segmentColor,
            Offset(chartX(startX, this, stepX, i), chartY(bottom, top, values[i])),
            Offset(chartX(startX, this, stepX, i + 1), chartY(bottom, top, values[i + 1])),
            strokeWidth = 2.dp.toPx()
        )
    }
    values.forEachIndexed { i, v ->
        val color = if (highlightIndex == null || i != highlightIndex) lineColor else offSchedule
        // The point at highlightIndex is drawn in offSchedule and its label reuses that colour;
        // every other point and label uses lineColor.
        drawCircle(color, radius = 4.dp.toPx(), center = Offset(chartX(startX, this, stepX, i), chartY(bottom, top, v)))
        // When lineColor differs from onColor the series is compared with WEEK_ON. A series passed
        // with lineColor equal to onColor always labels above; the other labels above only where
        // it beats WEEK_ON, e.g. Friday 14.8 > 9.1 above, Tuesday 8.0 < 15.9 below.
        val other = if (lineColor == onColor) WEEK_OFF else WEEK_ON
        // true — підпис над точкою, false — під нею
        val above = lineColor == onColor || v > other[i]
        // Whole values print without decimals, others with one digit and a comma: 8.0 gives "8",
        // 12.7 gives "12,7".
        val text = if (v % 1f == 0f) {
            v.toInt().toString()
        } else {
            "%.1f".format(v).replace('.', ',')
        }
        val result = measurer.measure(text, style = TextStyle(color = color, fontSize = 10.sp))
        // Labels are centred on their point horizontally and set 4dp above it or 5dp below it.
        drawText(
            result,
            topLeft = Offset(
                chartX(startX, this, stepX, i) - result.size.width / 2f,
                if (above) chartY(bottom, top, v) - result.size.height - 4.dp.toPx()
                else chartY(bottom, top, v) + 5.dp.toPx()
            )
        )
    }
}

// Макет віджетів: циферблат дня, картка «Робота» і картка «Дім» з погодинною смугою.
@Composable
fun WidgetsPicture() {
    // The outer frame colour is one of two literals, chosen by Palette.isLight.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (Palette.isLight) Color(0xFFC9D8E6) else Color(0xFF1E2A3A))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Two squares side by side: weight 1f each with aspectRatio 1f gives equal widths and
        // heights equal to those widths.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.card),
                contentAlignment = Alignment.Center,
            ) {
                // DEMO_NOW is 10:05, the same moment as the "Оновлено о 10:05" label, so change
                // both together.
                DayDial(
                    HOME_TODAY,
                    DEMO_NOW,
                    false,
                    -1,
                    {},
                    Modifier.padding(14.dp),
                    ground = Palette.card,
                    disc = Palette.card,
                    labels = false,
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.card)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("💼 Робота", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    QueueWord("6.2")
                }
                // The two weighted spacers share the free height equally, one above the first time
                // block and one between the two blocks.
                Spacer(Modifier.weight(1f))
                Text("08:00 – 11:00", fontSize = 18.sp, color = Palette.leaf)
                Text("Світло є", fontSize = 12.sp, color = Palette.muted)
                Spacer(Modifier.weight(1f))
                Text("11:00 – 14:00", fontSize = 18.sp)
                Text("Світла немає", fontSize = 12.sp, color = Palette.muted)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.card)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🏠 Дім", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                QueueWord("3.2")
                Spacer(Modifier.weight(1f))
                // The day chips get empty click handlers, so the picture stays on "Сьогодні".
                DayChip("Сьогодні", selected = true) {}
                Spacer(Modifier.width(6.dp))
                DayChip("Завтра", selected = false) {}
            }
            // "6 год" is the length of 07:30–13:30; both lines match the gap and the off span
            // 13:30–21:00 in HOME_TODAY.
            StretchLine("07:30 – 13:30", "Світло є", "6 год", true)
            StretchLine("13:30 – 21:00", "Світла немає", "7 год 30 хв", false)
            Spacer(Modifier.height(8.dp))
            // Takes the same DEMO_NOW as the dial, so both pictures mark the same moment.
            HourBars(HOME_TODAY, DEMO_NOW, height = 24.dp, interactive = false)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Оновлено о 10:05", fontSize = 12.sp, color = Palette.muted, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.Refresh, null, Modifier.size(18.dp), Palette.gold)
            }
        }
    }
}

@Composable
private fun BackgroundPicture(onBackground: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Three steps, apart by thin lines; each step ends in its state or action.
        Panel {
            StepLine(1, "\u0411\u0435\u0437 \u043E\u0431\u043C\u0435\u0436\u0435\u043D\u044C \u0431\u0430\u0442\u0430\u0440\u0435\u0457") {
                Text("\u2713 \u0443\u0432\u0456\u043C\u043A\u043D\u0435\u043D\u043E", color = Palette.emerald, fontSize = 13.sp)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.outline))
            StepLine(2, "\u0410\u0432\u0442\u043E\u0437\u0430\u043F\u0443\u0441\u043A \u0443 \u0444\u043E\u043D\u0456") {
                Text(
                    "\u0412\u0456\u0434\u043A\u0440\u0438\u0442\u0438",
                    modifier = Modifier.tinted(Palette.gold, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 5.dp),
                    color = onTinted(Palette.gold),
                    fontSize = 13.sp,
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.outline))
            StepLine(3, "\u0417\u0430\u043A\u0440\u0456\u043F\u0438 \u0432 \u00AB\u041D\u0435\u0449\u043E\u0434\u0430\u0432\u043D\u0456\u0445\u00BB") {
                Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.muted)
            }
        }
        // Two bundled screenshots drawn at full width, each with a height taken from its own
        // intrinsic width-to-height ratio.
        listOf(R.drawable.bg_xiaomi_autostart, R.drawable.bg_xiaomi_energy)
            .forEach { image ->
                val painter = painterResource(image)
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .aspectRatio(painter.intrinsicSize.width / painter.intrinsicSize.height)
                        .clip(RoundedCornerShape(12.dp))
                )
            }
        // The button only logs and calls onBackground; it does not call onDone, so whether the
        // intro closes is left to the caller.
        Text(
            "Налаштувати зараз",
            fontSize = 15.sp,
            color = onTinted(Palette.gold),
            modifier = Modifier
                .padding(top = 18.dp)
                .tinted(Palette.gold, RoundedCornerShape(20.dp))
                .clickable {
                    Journal.info("Intro", "to \"Робота у фоні\"")
                    onBackground()
                }
                .padding(horizontal = 22.dp, vertical = 10.dp)
        )
    }
}

@Composable
private fun StepLine(
    number: Int,
    title: String,
    trailing: @Composable () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.padding(vertical = 8.dp)
    ) {
        // Weight 1f on the title pushes the trailing content to the row's end and lets a long
        // title wrap before it.
        Text(
            "$number. $title",
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        trailing()
    }
}

// A row with a coloured marker, a label and a value; indented rows use a
// smaller square marker and show their value in the line colour.
@Composable
private fun TotalLine(
    dot: Color, words: String, value: String,
    indent: Boolean = false, colour: Color = Palette.text,
) {
    Row(
        Modifier.padding(start = if (indent) 16.dp else 0.dp, top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(if (indent) 7.dp else 10.dp).clip(
                if (indent) RoundedCornerShape(2.dp) else CircleShape
            ).background(dot)
        )
        // Weight 1f puts the value at the right edge; indented rows colour the value with colour,
        // other rows use muted.
        Text("  $words", fontSize = 14.sp, color = colour,
             modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp,
             color = if (indent) colour else Palette.muted)
    }
}
