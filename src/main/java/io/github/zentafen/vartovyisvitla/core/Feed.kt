/*
 * Turns scraped HTML into feed events about power, water and accidents, then cleans up those
 * events and measures outages. The two parsers (Telegram widget pages and a news site) build Post
 * objects, and the event builders classify each post using phrase lists held in FeedRules. The
 * resulting events are then filtered: retractions and short blinks are removed, and duplicates
 * across channels or sources are collapsed. Finally spansOf converts off/on events into outage
 * intervals, which spanTotals splits into per-day minutes. Event times are local wall-clock
 * strings, so every comparison of them depends on the minute-truncated format produced by
 * localTime.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime

const val KIND_ACCIDENTS = "accidents"
const val KIND_WATER = "water"
const val SVITLOBOT_MAP = "https://svitlobot.in.ua/map"
const val SVITLOBOT_SITE = "https://svitlobot.in.ua"
private const val TEXT_MARK = "js-message_text"

/**
 * A null result means no town can be chosen, and powerSources then returns nothing. For kyiv the
 * town is the empty string, so only bots whose town is empty can match it.
 */
fun townOf(region: String, town: String, place: String, rules: FeedRules): String? = when {
    region == "kyiv" -> ""
    town.isNotEmpty() -> town
    region == rules.powerRegion && place.isNotEmpty() -> rules.powerArea
    else -> null
}

/**
 * Compares the `at` strings as text, then `number`. Because times are zero-second LocalDateTime
 * strings of one shape, text order is the same as time order.
 */
val EVENT_ORDER = Comparator<FeedEvent> { a, b ->
    val byTime = compareValues(a.at, b.at)
    if (byTime != 0) byTime else compareValues(a.number, b.number)
}

private val POST_ID = Regex("""data-post="([^"/]+)/(\d+)"""")
private val POST_TIME = Regex("""<time[^>]*datetime="([^"]+)"""")
private val TAG_BREAK = Regex("""<br\s*/?>""")
private val TAG_ANY = Regex("""<[^>]+>""")
private val ENTITY = Regex("""&(#x?[0-9a-fA-F]+|[a-z]+);""")
private val SPACES = Regex("""[ \t\u00A0]+""")
private val BOT_CLOCK = Regex("""(\d{1,2}):(\d{2})""")
private val BOT_LASTED = Regex("""було\s+((?:\d+\s*д\s*)?(?:\d+\s*год\s*)?(?:\d+\s*хв)?)""")
private val BOT_DAYS = Regex("""(\d+)\s*д(?![а-яіїєґ])""")
private val BOT_HOURS = Regex("""(\d+)\s*год""")
private val BOT_MINUTES = Regex("""(\d+)\s*хв""")
/**
 * Accepts the queue word either before or after the number, e.g. "черга 3.1" or "3.1 черги". The
 * look-arounds reject a second digit after the dot and the tail of a longer dotted number.
 */
private val QUEUE_NAMED = listOf(
    Regex("""(?:черг|груп)[а-яіїєґ]*\s*(\d{1,2})\.(\d)(?!\d)"""),
    Regex("""(?<![\d.])(\d{1,2})\.(\d)\s*(?:черг|груп)"""),
)
private val POWER_SPAN = Regex("""(\d+)\s*год\.?\s*(\d+)\s*хв""")
private val CLOCK_IN_TEXT = Regex("""\sз\s+(\d{1,2}):(\d{2})""")
private val HASHTAG = Regex("""#([A-Za-z0-9_]+)""")
/**
 * Allows at most 60 characters on the same line between the restoration stem and "до", and takes a
 * colon or a dot as the time separator.
 */
private val RESTORE_BY = Regex("""відновлен[^\n]{0,60}?до\s*(\d{1,2})[:.](\d{2})""")
/**
 * Captures the link path, the day, month and year, the hour and minute, and the first paragraph.
 * DOT_MATCHES_ALL lets the match span lines inside one anchor block.
 */
private val SITE_ITEM = Regex(
    """<a href="(/news/[^"]+)".*?<span[^>]*>\s*(\d{1,2})\.(\d{2})\.(\d{4})\s*</span>\s*<span[^>]*>\s*(\d{2}):(\d{2})\s*</span>.*?<p[^>]*>\s*(.*?)\s*</p>""",
    RegexOption.DOT_MATCHES_ALL,
)

/**
 * Decodes hex and decimal numeric entities plus six named ones, e.g. "&#x41;" becomes "A". An
 * unknown name or an unparseable number keeps the entity text unchanged.
 */
private fun unescape(text: String): String = ENTITY.replace(text) { match ->
    val body = match.groupValues[1]
    when {
        body.startsWith("#x") || body.startsWith("#X") ->
            body.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: match.value
        body.startsWith("#") -> body.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: match.value
        else -> when (body) {
            "gt" -> ">"
            "lt" -> "<"
            "amp" -> "&"
            "apos" -> "'"
            "nbsp" -> " "
            "quot" -> "\""
            else -> match.value
        }
    }
}

/**
 * The split marker starts each message, so drop(1) discards the page head. A chunk is dropped if
 * it lacks an id, a datetime, a text block, a closing div, or non-empty text.
 */
fun parsePosts(html: String): List<Post> = html
    .split("tgme_widget_message_wrap")
    .drop(1)
    .mapNotNull { chunk ->
        val idMatch = POST_ID.find(chunk) ?: return@mapNotNull null
        val timeMatch = POST_TIME.findAll(chunk).lastOrNull() ?: return@mapNotNull null
        // Uses the last text block in the chunk, so an earlier block inside the same message is
        // skipped.
        val markAt = chunk.lastIndexOf(TEXT_MARK)
        if (markAt < 0) return@mapNotNull null
        val start = chunk.indexOf('>', markAt) + 1
        val end = chunk.indexOf("</div>", start)
        if (end < 0) return@mapNotNull null
        // Breaks become newlines before tags are stripped, so line structure survives. Unescaping
        // runs last, so an escaped "<" in the text is never removed as a tag.
        val text = unescape(TAG_ANY.replace(TAG_BREAK.replace(chunk.substring(start, end), "\n"), ""))
            .lines()
            .joinToString("\n") { SPACES.replace(it, " ").trim() }
            .trim()
        val at = try {
            OffsetDateTime.parse(timeMatch.groupValues[1]).toInstant()
        } catch (_: Exception) {
            return@mapNotNull null
        }
        if (text.isEmpty()) null
        else Post(idMatch.groupValues[1], idMatch.groupValues[2].toLong(), at, text)
    }
    .sortedBy { it.id }

/**
 * Zeroing seconds makes toString always give "yyyy-MM-ddTHH:mm", the form EVENT_ORDER and the
 * LocalDateTime.parse calls rely on.
 */
private fun localTime(at: Instant): LocalDateTime =
    at.atZone(KYIV_ZONE).toLocalDateTime().withSecond(0).withNano(0)

/**
 * Curly and modifier apostrophes become ASCII, so phrases written with "'" such as BOT_ON still
 * match.
 */
private fun plain(text: String): String =
    text.lowercase().replace('\u02BC', '\'').replace('\u2019', '\'')

private const val BOT_OFF = "світло зникло"
private const val BOT_ON = "світло з'явилося"

/**
 * Only the first line decides on/off and the clock time; the whole text is searched for the "було
 * …" duration.
 */
fun svitlobotEvent(post: Post): FeedEvent? {
    val first = plain(post.text.lineSequence().first())
    val isOff = first.contains(BOT_OFF)
    if (!isOff && !first.contains(BOT_ON)) return null

    val local = localTime(post.at)

    // A clock time later than the post itself belongs to the previous day.
    val change = BOT_CLOCK.find(first)?.let { m ->
        val hour = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // This return leaves svitlobotEvent itself, because `let` is inline; an impossible clock
        // yields no event.
        if (hour > 23 || min > 59) return null
        val candidate = local.toLocalDate().atTime(LocalTime.of(hour, min))
        // With a 10-minute slack, a post at 00:05 saying 23:50 gives today 23:50, which is after
        // 00:15, so the event is dated the previous day at 23:50.
        if (candidate.isAfter(local.plusMinutes(10))) candidate.minusDays(1) else candidate
    } ?: return null

    // Every unit in BOT_LASTED is optional, so "було" followed by no numbers gives a blank match,
    // which takeIf discards.
    val lasted = BOT_LASTED.find(plain(post.text))?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    val minutes = lasted?.let {
        val days = BOT_DAYS.find(it)?.groupValues?.get(1)?.toInt() ?: 0
        val hours = BOT_HOURS.find(it)?.groupValues?.get(1)?.toInt() ?: 0
        val rest = BOT_MINUTES.find(it)?.groupValues?.get(1)?.toInt() ?: 0
        // For "було 2 год 15 хв" this gives 0 days, 2 hours and 15 minutes, i.e. 135.
        days * MINUTES_IN_DAY + hours * 60 + rest
    }
    // With no duration, detail is empty and minutes becomes 0, which spansOf treats as "no own
    // span".
    val detail = minutes?.let { shortDuration(it) }?.let { if (isOff) "було $it" else "не було $it" } ?: ""

    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = if (isOff) FeedKind.POWER_OFF else FeedKind.POWER_ON,
        at = change.toString(),
        title = if (isOff) "Світла нема" else "Світло є",
        text = post.text,
        link = post.link,
        place = post.channel,
        detail = detail,
        minutes = minutes ?: 0,
    )
}

fun botHouse(title: String, name: String): String {
    val tail = title.substringAfter("⚡").trim { it.isWhitespace() || it == '\uFE0F' }
    return tail.ifEmpty { "@$name" }
}

fun queueIn(text: String): String? {
    val src = text.lowercase()
    // The word-first pattern is tried before the number-first one.
    val match = QUEUE_NAMED.firstNotNullOfOrNull { it.find(src) } ?: return null
    return "${match.groupValues[1]}.${match.groupValues[2]}"
}

fun channelName(address: String): String? {
    val name = address.trim()
        .removePrefix("https://").removePrefix("http://").removePrefix("www.")
        .removePrefix("t.me/").removePrefix("telegram.me/").removePrefix("s/").removePrefix("@")
        .substringBefore('/').substringBefore('?')
    return name.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_]{3,31}")) }
}

/**
 * Needs the exact attribute order property-then-content; a missing tag gives an empty string.
 */
private fun channelHeaderMeta(html: String, property: String): String =
    Regex("""<meta property="og:$property" content="([^"]*)"""")
        .find(html)?.groupValues?.get(1)?.let(::unescape).orEmpty()

fun channelHeader(html: String): Pair<String, String> =
    channelHeaderMeta(html, "title") to channelHeaderMeta(html, "description")

/**
 * Either spelling in the header is enough. Otherwise it is enough for any post to parse as a bot
 * event.
 */
fun isSvitlobot(title: String, description: String, posts: List<Post>): Boolean =
    ("$title$description").lowercase().contains("svitlobot") ||
        ("$title$description").lowercase().contains("світлобот") ||
        posts.any { svitlobotEvent(it) != null }

/**
 * The main power channel is added only for the configured area; bots must match region, chosen
 * town and queue exactly.
 */
fun powerSources(region: String, queue: String, place: String, town: String, rules: FeedRules, bots: List<BotChannel>): List<String> {
    val selected = townOf(region, town, place, rules) ?: return emptyList()
    return listOfNotNull(
        rules.powerChannel.takeIf { place.isNotEmpty() && region == rules.powerRegion && selected == rules.powerArea },
    ) + bots.filter { it.region == region && it.town == selected && it.queue == queue }.map { it.name }
}

/**
 * Case-insensitive search for a phrase with no letter on either side; after a rejected hit it
 * retries one character later. Thus "Київ" is found in "м. Київ," but not in "Київщина".
 */
fun hasWord(text: String, phrase: String): Boolean {
    var i = 0
    while (true) {
        val at = text.indexOf(phrase, startIndex = i, ignoreCase = true)
        if (at < 0) return false
        val before = text.getOrNull(at - 1)
        val after = text.getOrNull(at + phrase.length)
        if ((before == null || !before.isLetter()) && (after == null || !after.isLetter())) return true
        i = at + 1
    }
}

/**
 * Like hasWord, but only the left edge must be a word boundary, so a stem matches any word it
 * begins.
 */
fun startsWord(text: String, stem: String): Boolean {
    var i = 0
    while (true) {
        val at = text.indexOf(stem, startIndex = i, ignoreCase = true)
        if (at < 0) return false
        val before = text.getOrNull(at - 1)
        if (before == null || !before.isLetter()) return true
        i = at + 1
    }
}

/**
 * The subject is the first line before its colon. Every region whose phrase appears there as a
 * whole word is collected.
 */
fun dtekEvent(post: Post, rules: FeedRules): FeedEvent? {
    val firstLine = post.text.lineSequence().first()
    if (!firstLine.contains(':')) return null

    val subject = firstLine.substringBefore(':')
    val hits = rules.regions.mapNotNull { (region, phrases) ->
        if (phrases.any { hasWord(subject, it) }) region else null
    }
    if (hits.isEmpty()) return null

    val body = plain(post.text)
    val head = plain(firstLine)
    // A partial-emergency heading counts only when it names no district or river bank.
    val partial = rules.emergencyPartial.any { head.contains(it) } && !head.contains("район") && !head.contains("берег")
    val onText = rules.emergencyOn.any { body.contains(it) }
    // Branch order matters: a cancellation phrase wins over everything. An over-phrase without
    // emergency text suppresses the post. A partial emergency is reported as an ACCIDENT with its
    // own title.
    val kind = when {
        rules.emergencyOff.any { body.contains(it) } -> FeedKind.EMERGENCY_OFF
        onText && !partial -> FeedKind.EMERGENCY_ON
        !onText && rules.accidentOver.any { head.contains(it) } -> return null
        rules.accident.any { head.contains(it) } || onText -> FeedKind.ACCIDENT
        else -> return null
    }

    // For a subject "Region, Town" the detail is "Town", used only if it is 3 to 40 characters
    // long.
    val detail = subject.substringAfter(',', "").trim().takeIf { it.length in 3..40 }
    val title = when (kind) {
        FeedKind.EMERGENCY_ON -> "Екстрені відключення"
        FeedKind.EMERGENCY_OFF -> "Екстрені скасовано"
        else -> if (onText) "Екстрені · частина регіону"
        else detail?.let { "Аварія · $it" } ?: "Аварія"
    }
    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = kind,
        at = localTime(post.at).toString(),
        title = title,
        text = post.text,
        link = post.link,
        regions = hits,
    )
}

/**
 * Place is the first hashtag that is a known power place, else the first hashtag; a post without
 * hashtags gives no event.
 */
fun powerEvent(post: Post, rules: FeedRules): FeedEvent? {
    val head = plain(post.text.lineSequence().first())
    val isOff = head.contains(rules.powerOff)
    if (!isOff && !head.contains(rules.powerOn)) return null

    val tags = HASHTAG.findAll(post.text).map { it.groupValues[1].lowercase() }.toList()
    val place = tags.firstOrNull { hash -> rules.powerPlaces.any { it.tag == hash } }
        ?: tags.firstOrNull()
        ?: return null

    val local = localTime(post.at)
    // The clock must follow whitespace and "з", and the same previous-day rule as svitlobotEvent
    // applies.
    val change = CLOCK_IN_TEXT.find(head)?.let { m ->
        val hour = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        if (hour > 23 || min > 59) return null
        val candidate = local.toLocalDate().atTime(LocalTime.of(hour, min))
        if (candidate.isAfter(local.plusMinutes(10))) candidate.minusDays(1) else candidate
    } ?: return null

    // The duration may appear anywhere in the text but needs both hours and minutes, e.g. "1 год 5
    // хв" is 65.
    val span = POWER_SPAN.find(post.text)
    val minutes = span?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
    val detail = minutes?.let { shortDuration(it) }?.let { if (isOff) "було $it" else "не було $it" } ?: ""
    // The event is void when the rest of the post matches a retraction or link phrase.
    val tail = plain(post.text.substringAfter('\n', ""))
    val isVoid = when {
        // Retraction phrases void only power-off posts; link phrases and link words void either
        // kind.
        isOff && rules.powerRetracted.any { tail.contains(it) } -> true
        rules.powerLink.any { tail.contains(it) } -> true
        rules.powerLinkWords.any { startsWord(tail, it) } -> true
        else -> false
    }

    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = if (isOff) FeedKind.POWER_OFF else FeedKind.POWER_ON,
        at = change.toString(),
        title = if (isOff) "Світла нема" else "Світло є",
        text = post.text,
        link = post.link,
        place = place,
        detail = detail,
        minutes = minutes ?: 0,
        void = isVoid,
    )
}

/**
 * The first pass walks events in time order; voided holds places whose last off was void and not
 * yet answered.
 */
fun withoutRetracted(events: List<FeedEvent>, blinkMinutes: Int = 0): List<FeedEvent> {
    val voided = mutableSetOf<String?>()
    val kept = mutableListOf<FeedEvent>()

    for (event in events.sortedWith(EVENT_ORDER)) {
        when {
            // A void power-off drops the next power-on for the same place.
            event.kind == FeedKind.POWER_OFF && event.void -> voided.add(event.place)
            event.kind == FeedKind.POWER_OFF -> {
                voided.remove(event.place)
                kept.add(event)
            }
            // Checked before the void test, so any on, void or not, answering a void off is
            // dropped.
            event.kind == FeedKind.POWER_ON && event.place in voided -> voided.remove(event.place)
            // A void power-on removes the last kept power-off for the same place.
            event.kind == FeedKind.POWER_ON && event.void -> {
                val off = kept.indexOfLast { it.place == event.place }
                // Only when the place's last kept event is an off is it removed; otherwise nothing
                // changes.
                if (off >= 0 && kept[off].kind == FeedKind.POWER_OFF) kept.removeAt(off)
            }
            else -> kept.add(event)
        }
    }

    // Drop off/on pairs that lasted no longer than blinkMinutes.
    if (blinkMinutes <= 0) return kept

    val blinks = mutableSetOf<String>()
    val lastOff = mutableMapOf<String?, FeedEvent>()
    // Pairs each on with the latest kept off for its place. Without such an off, the on's own
    // minutes are used. With neither, the on is skipped and kept.
    for (event in kept) {
        when (event.kind) {
            FeedKind.POWER_OFF -> lastOff[event.place] = event
            FeedKind.POWER_ON -> {
                val off = lastOff.remove(event.place)
                val minutes = off?.let {
                    Duration.between(LocalDateTime.parse(it.at), LocalDateTime.parse(event.at)).toMinutes()
                } ?: event.minutes.toLong().takeIf { it > 0 } ?: continue
                // With blinkMinutes 5, an off at 10:00 and an on at 10:03 (3 minutes) are both
                // dropped. A lone on with minutes 4 is dropped alone.
                if (minutes <= blinkMinutes) {
                    blinks.add(event.id)
                    off?.let { blinks.add(it.id) }
                }
            }
            else -> Unit
        }
    }
    return kept.filterNot { it.id in blinks }
}

fun postOf(event: FeedEvent): Post {
    val channel = event.channel
    // Expects an id of the form "channel/number" as built by the event functions; a non-numeric
    // tail throws NumberFormatException.
    val number = event.id.substringAfter('/').toLong()
    // The local time is read back in KYIV_ZONE, reversing localTime to the minute.
    val at = LocalDateTime.parse(event.at).atZone(KYIV_ZONE).toInstant()
    val link = event.link.takeUnless { it.startsWith("https://t.me/") }.orEmpty()
    return Post(channel, number, at, event.text, link)
}

fun channelAccidentEvent(post: Post, channel: FeedChannel, rules: FeedRules): FeedEvent? {
    val text = plain(post.text)
    // Only the first three non-blank lines are searched for accident and over phrases; an over
    // phrase vetoes the post.
    val head = text.lineSequence().filter { it.isNotBlank() }.take(3).joinToString(" ")
    if ((rules.accidentOver + rules.channelAccidentOver).any { head.contains(it) }) return null
    rules.channelAccident.firstOrNull { head.contains(it) } ?: return null
    val restored = RESTORE_BY.find(text)?.let { m ->
        "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2])
    }
    // When the channel has no town, the title uses the region title instead.
    val region = channel.town.ifEmpty { regionTitle(channel.region) }
    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = FeedKind.ACCIDENT,
        at = localTime(post.at).toString(),
        title = "Аварія · $region",
        text = post.text.trim(),
        link = post.link,
        regions = listOf(channel.region),
        place = channel.town,
        detail = restored?.let { "відновлення до $it" }.orEmpty(),
    )
}

fun channelWaterEvent(post: Post, channel: FeedChannel, rules: FeedRules): FeedEvent? {
    val text = plain(post.text)
    if (rules.waterNeeds.none { text.contains(it) }) return null
    // Off phrases are checked first, so text matching both lists is WATER_OFF.
    val kind = when {
        (rules.waterOff + rules.channelWaterOff).any { text.contains(it) } -> FeedKind.WATER_OFF
        (rules.waterOn + rules.channelWaterOn).any { text.contains(it) } -> FeedKind.WATER_ON
        else -> return null
    }
    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = kind,
        at = localTime(post.at).toString(),
        title = if (kind == FeedKind.WATER_OFF) "Проблеми з водою" else "Вода відновлюється",
        text = post.text.trim(),
        link = post.link,
        regions = listOf(channel.region),
        place = channel.town,
    )
}

/**
 * Sources are in priority order; for each date (the first 10 characters of `at`), only the events
 * of the first source with any event that day are kept. If A covers day D1 and B covers D1 and D2,
 * D1 comes from A and D2 from B.
 */
fun byDayFirst(sources: List<List<FeedEvent>>): List<FeedEvent> {
    val perChannel = sources.map { events -> events.groupBy { it.at.take(10) } }
    val days = perChannel.flatMap { it.keys }.toSortedSet()
    return days.flatMap { day -> perChannel.firstNotNullOfOrNull { it[day] } ?: emptyList() }
        .sortedWith(EVENT_ORDER)
}

fun waterEvent(post: Post, rules: FeedRules): FeedEvent? {
    var text = post.text
    // Markers are applied in list order, each to the already-cut text; the stored event text is
    // the cut text.
    for (marker in rules.waterFooter) {
        val cut = text.indexOf(marker)
        if (cut >= 0) text = text.substring(0, cut)
    }
    text = text.trim()
    val body = plain(text)
    if (rules.waterNeeds.none { body.contains(it) }) return null
    val kind = when {
        rules.waterOff.any { body.contains(it) } -> FeedKind.WATER_OFF
        rules.waterOn.any { body.contains(it) } -> FeedKind.WATER_ON
        else -> return null
    }
    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = kind,
        at = localTime(post.at).toString(),
        title = if (kind == FeedKind.WATER_OFF) "Проблеми з водою" else "Вода відновлюється",
        text = text,
        link = post.link,
        regions = listOf(rules.waterRegion),
    )
}

fun emergencyNow(events: List<FeedEvent>, region: String, now: LocalDateTime, holdHours: Long = 6): FeedEvent? {
    // Only the newest emergency event for the region counts; if it is not EMERGENCY_ON, nothing is
    // active.
    val latest = events.filter { it.isEmergency && region in it.regions }.maxWithOrNull(EVENT_ORDER) ?: return null
    if (latest.kind != FeedKind.EMERGENCY_ON) return null
    // isAfter is strict: with an event at 08:00 and holdHours 6, it is returned at 13:59 but not
    // at 14:00.
    return latest.takeIf { LocalDateTime.parse(it.at).plusHours(holdHours).isAfter(now) }
}

/**
 * start is when the open outage began and last is the latest off seen in it. start is non-null
 * only after an off branch, which also sets last.
 */
fun spansOf(
    events: List<FeedEvent>,
    off: FeedKind,
    on: FeedKind,
    now: LocalDateTime,
    capHours: Long,
): List<Pair<LocalDateTime, LocalDateTime>> {
    val out = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
    var start: LocalDateTime? = null
    var last: LocalDateTime? = null

    fun closeGap(to: LocalDateTime) {
        val began = start ?: return
        val cap = last!!.plusHours(capHours)
        // An open span ends at the earliest of the closing time, last plus capHours, and now.
        // Spans that end at or before their start are dropped.
        val end = minOf(to, cap, now)
        if (end.isAfter(began)) out.add(began to end)
        start = null
    }

    for (event in events.sortedWith(EVENT_ORDER)) {
        val at = LocalDateTime.parse(event.at)
        when (event.kind) {
            off -> {
                // An off more than capHours after the previous one ends the old span at that cap
                // and opens a new one. Closer offs only move last.
                if (start != null && at.isAfter(last!!.plusHours(capHours))) closeGap(at)
                if (start == null) start = at
                last = at
            }
            on -> {
                if (event.minutes > 0) {
                    // An "on" event with a known duration carries its own span
                    // and discards any span still open.
                    start = null
                    val end = minOf(at, now)
                    // With an on at 12:30 carrying 90 minutes, the span is 11:00–12:30, whatever
                    // off opened earlier.
                    out.add(at.minusMinutes(event.minutes.toLong()) to end)
                } else closeGap(at)
            }
            else -> Unit
        }
    }
    // Closes an outage still open at the end. Off 10:00 with capHours 12 and now 09:00 next day
    // ends at 22:00.
    closeGap(now)
    return out
}

/**
 * Gives null for days after today, before since, or all days when since is null. Other days get
 * the summed minutes of each span's overlap with that day.
 */
fun spanTotals(
    spans: List<Pair<LocalDateTime, LocalDateTime>>,
    from: LocalDate,
    to: LocalDate,
    today: LocalDate,
    since: LocalDate?,
): List<DaySum> = generateSequence(from) { it.plusDays(1) }
    .takeWhile { it <= to }
    .map { day ->
        if (day > today || since == null || day < since) return@map DaySum(day, null)
        val start = day.atStartOfDay()
        val end = start.plusDays(1)
        val total = spans.sumOf { (b, e) ->
            val sb = maxOf(b, start)
            val se = minOf(e, end)
            // A span 23:00–01:30 adds 60 minutes to its first day and 90 to the next.
            if (se.isAfter(sb)) Duration.between(sb, se).toMinutes() else 0L
        }.toInt()
        DaySum(day, total)
    }
    .toList()

fun parseSiteNews(html: String, channel: String, site: String): List<Post> = html
    .split("<a href=\"/news/")
    .drop(1)
    .mapNotNull { part ->
        val block = "<a href=\"/news/" + part.substringBefore("</a>")
        val match = SITE_ITEM.find(block) ?: return@mapNotNull null
        val path = match.groupValues[1]
        val day = match.groupValues[2].toInt()
        val month = match.groupValues[3].toInt()
        val year = match.groupValues[4].toInt()
        val hour = match.groupValues[5].toInt()
        val minute = match.groupValues[6].toInt()
        val at = try {
            // An impossible date or time, such as day 31 in a 30-day month, throws, and the item
            // is dropped.
            LocalDateTime.of(year, month, day, hour, minute)
        } catch (_: Exception) {
            return@mapNotNull null
        }
        val text = SPACES.replace(unescape(TAG_ANY.replace(match.groupValues[7], "")), " ").trim()
        if (text.isEmpty()) return@mapNotNull null
        Post(
            channel = channel,
            id = "%04d%02d%02d%02d%02d".format(at.year, at.monthValue, at.dayOfMonth, at.hour, at.minute).toLong(),
            at = at.atZone(KYIV_ZONE).toInstant(),
            text = text,
            url = site + path,
        )
    }
    .sortedBy { it.id }

fun siteWaterEvent(post: Post, rules: FeedRules): FeedEvent? {
    val text = plain(post.text)
    val kind = when {
        // Off phrases win when both lists match; regions come from siteRegions, not the post.
        rules.siteOff.any { text.contains(it) } -> FeedKind.WATER_OFF
        rules.siteOn.any { text.contains(it) } -> FeedKind.WATER_ON
        else -> return null
    }
    return FeedEvent(
        id = "${post.channel}/${post.id}",
        kind = kind,
        at = localTime(post.at).toString(),
        title = if (kind == FeedKind.WATER_OFF) "Проблеми з водою" else "Вода відновлюється",
        text = post.text,
        link = post.link,
        regions = rules.siteRegions,
    )
}

/**
 * Events run in time order, so every kept event is at or before the current one.
 */
fun mergedWater(events: List<FeedEvent>, sameMinutes: Long): List<FeedEvent> {
    val kept = mutableListOf<FeedEvent>()
    for (event in events.sortedWith(EVENT_ORDER)) {
        val at = LocalDateTime.parse(event.at)
        // An event is dropped when a kept event of the same kind from another channel falls within
        // sameMinutes before it. With 30, A at 10:00 drops B at 10:20 but not B at 10:40; repeats
        // from one channel are always kept.
        val echoed = kept.any {
            it.kind == event.kind && it.channel != event.channel &&
                !LocalDateTime.parse(it.at).isBefore(at.minusMinutes(sameMinutes))
        }
        if (!echoed) kept.add(event)
    }
    return kept
}
