package io.github.zentafen.vartovyisvitla.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.Journal

/**
 * Вступ із шести сторінок: у кожної своя ілюстрація, заголовок і текст.
 */
@Composable
fun IntroScreen(
    onDone: () -> Unit,
    onBackground: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list is built only once per composition of this screen. The last page therefore keeps
    // the onBackground passed on the first composition.
    val pages = remember {
        listOf(
            IntroPage(
                "Графік на колі",
                "Зелене — світло є, червоне — відключення за графіком. " +
                    "Стрілка показує «зараз», а в центрі — скільки ще чекати. " +
                    "Торкнись відрізка — побачиш деталі; «Завтра» — щойно графік оприлюднять.",
            ) { WheelPicture() },
            IntroPage(
                "Усі адреси разом",
                "Дім, робота, батьки — кожна локація зі своєю чергою, і все видно одразу. " +
                    "Зірочкою познач головну — її покаже «Головна».",
            ) { AddressesPicture() },
            IntroPage(
                "Сповіщення й події",
                "Попередимо перед відключенням і скажемо, коли графік змінився чи " +
                    "з'явився на завтра. А все, що було насправді, — у «Подіях», " +
                    "з поміткою, коли не за графіком.",
            ) { AlertsPicture() },
            IntroPage(
                "Зведення",
                "Скільки годин світло було насправді — по днях і за тиждень, " +
                    "і скільки з них не за графіком.",
            ) { InsightsPicture() },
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
    // The count is fixed at 6 and must equal the size of pages. pages[p] is indexed by pager
    // position, so a longer pager would read past the end of the list.
    val pagerState = rememberPagerState(pageCount = { 6 })
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Journal.info("Intro", "shown") }
    // Keyed on currentPage, so this logs once each time the page changes. The +1 gives 1-based
    // numbers, so the first page logs as "page 1".
    LaunchedEffect(pagerState.currentPage) {
        Journal.debug("Intro", "page ${pagerState.currentPage + 1}")
    }

    // 5 is the last index of the 6 pages. This must change together with pageCount and the dot
    // count.
    val isLast = pagerState.currentPage == 5
    // System back runs the same handler as the on-screen "‹ Назад" link, so both paths behave
    // alike.
    BackHandler { introScreenBack(pagerState, scope, onDone) }

    Column(
        modifier
            .fillMaxSize()
            .background(Palette.night)
            .padding(20.dp, 12.dp),
    ) {
        // The fixed 36dp height keeps the pager from shifting when the skip link disappears. Back
        // is pinned to the start and skip to the end.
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
            // Skip is hidden on the last page, where the main button reads "Почати" instead.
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

        // weight(1f) lets the pager take the space left between the top bar and the bottom row.
        HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth()) { p ->
            val page = pages[p]
            Column(Modifier.fillMaxSize()) {
                // The picture fills whatever height remains above the title and text.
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

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Крапки сторінок; поточна ширша й золота
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per page, so this must match pageCount. A dot is 8dp, and the current
                // page's dot is 22dp wide. CircleShape on the wider box gives a pill.
                repeat(6) { i ->
                    val sel = i == pagerState.currentPage
                    Box(
                        Modifier.height(8.dp).width(if (sel) 22.dp else 8.dp)
                            .clip(CircleShape)
                            .background(if (sel) Palette.gold else Palette.muted.copy(alpha = 0.3f)),
                    )
                }
            }
            Text(
                if (isLast) "Почати" else "Далі",
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.gold)
                    .clickable { introScreenNext(isLast, onDone, scope, pagerState) }
                    .padding(26.dp, 11.dp),
                color = Palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
