/*
 * Checks the pure feed functions in core, without an Android runtime. Pages of channels and a
 * water site are parsed into Post values. Per-source functions then turn posts into FeedEvent
 * values with one shared FeedRules, and list filters drop retracted power events or merge close
 * water events. Further cases cover matching emergency places to locations, town search, and
 * background steps per phone maker. Each case builds its input inline and asserts on the returned
 * values.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A plain JUnit class: nothing here needs Robolectric.
 */
class FeedTest {

    private val rules = FeedRules()
    /**
     * 08:30 UTC; events give local time in KYIV_ZONE, so this post's event is at 10:30.
     */
    private val at = Instant.parse("2026-01-14T08:30:00Z")

    /**
     * Defaults give a post of the dtek_ua channel with id 1234 at the time above.
     */
    private fun post(text: String, channel: String = "dtek_ua", id: Long = 1234, time: Instant = at) =
        Post(channel, id, time, text)

    @Test
    fun `a channel page is parsed into posts with plain text`() {
        val html = """<html><head><meta property="og:title" content="ДТЕК &amp; Ко">
            <meta property="og:description" content="Новини"></head>
            <div class="tgme_widget_message_wrap js-widget_message_wrap"><div class="tgme_widget_message" data-post="dtek_ua/1235">
            <div class="tgme_widget_message_text js-message_text" dir="auto">Другий</div>
            <a class="tgme_widget_message_date"><time datetime="2026-01-14T09:00:00+00:00" class="time">11:00</time></a></div></div>
            <div class="tgme_widget_message_wrap js-widget_message_wrap"><div class="tgme_widget_message" data-post="dtek_ua/1234">
            <div class="tgme_widget_message_text js-message_text" dir="auto">Київщина: застосовано екстрені відключення<br/>Деталі &amp; ще</div>
            <a class="tgme_widget_message_date"><time datetime="2026-01-14T08:30:00+00:00" class="time">10:30</time></a></div></div>"""
        val posts = parsePosts(html)
        // The markup lists 1235 first, and the parser returns the posts with ids ascending.
        assertEquals(listOf(1234L, 1235L), posts.map { it.id })
        // A <br/> becomes a newline and &amp; becomes &, so the text holds no markup.
        assertEquals(Post("dtek_ua", 1234, at, "Київщина: застосовано екстрені відключення\nДеталі & ще"), posts[0])
        // The link is built from the channel and the id.
        assertEquals("https://t.me/dtek_ua/1234", posts[0].link)
        // The page's og:title and og:description are returned as a pair, with entities decoded.
        assertEquals("ДТЕК & Ко" to "Новини", channelHeader(html))
    }

    @Test
    fun `DTEK posts begin and end emergencies or tell of an accident`() {
        val on = dtekEvent(post("Київщина: застосовано екстрені відключення"), rules)!!
        assertEquals(FeedKind.EMERGENCY_ON, on.kind)
        assertEquals("2026-01-14T10:30", on.at)
        assertEquals("Екстрені відключення", on.title)
        assertEquals(listOf("kyiv-region"), on.regions)

        val off = dtekEvent(post("Київщина: екстрені відключення скасовано, повертаємось до графіків"), rules)!!
        assertEquals(FeedKind.EMERGENCY_OFF, off.kind)

        val accident = dtekEvent(post("Київщина, Бориспіль: аварійне відключення"), rules)!!
        assertEquals(FeedKind.ACCIDENT, accident.kind)
        // The accident title adds the place named after the comma.
        assertEquals("Аварія · Бориспіль", accident.title)

        // A post that matches no rule gives null, not an event.
        assertNull(dtekEvent(post("Сьогодні без змін"), rules))
        // "Київ" is a whole word: Київщина is not Kyiv city.
        assertEquals(listOf("kyiv-region"), on.regions)
    }

    @Test
    fun `power channel posts give power events, a provider's fault voids them`() {
        // The text has the cut's start time, a place hashtag, and how long the light had been on.
        val text = "🔴 Світла нема з 14:05\n#sofia\nСвітло було 2 год 15 хв"
        val off = powerEvent(post(text, "power_sofia", 77, Instant.parse("2026-01-14T12:06:00Z")), rules)!!
        assertEquals(FeedKind.POWER_OFF, off.kind)
        assertEquals("2026-01-14T14:05", off.at)
        assertEquals("sofia", off.place)
        // "2 год 15 хв" is counted as 2 × 60 + 15 = 135 minutes.
        assertEquals(135, off.minutes)
        assertEquals("було 2 год 15 хв", off.detail)
        assertEquals(false, off.void)

        val internet = powerEvent(post("🔴 Світла нема з 14:05\n#sofia\nце інтернет", "power_sofia", 78, Instant.parse("2026-01-14T12:06:00Z")), rules)!!
        // The note line marks the event void instead of dropping it.
        assertTrue(internet.void)
        // Without the hashtag line the post gives no event.
        assertNull(powerEvent(post("🔴 Світла нема з 14:05", "power_sofia"), rules))

        // A short blink and a voided cut are both dropped; a longer cut stays.
        fun ev(id: String, kind: FeedKind, time: String, void: Boolean = false) =
            FeedEvent("power_sofia/$id", kind, time, "", "", "", place = "sofia", void = void)
        // The light was off for 10 minutes, from 10:00 to 10:10.
        val blink = listOf(ev("1", FeedKind.POWER_OFF, "2026-01-14T10:00"), ev("2", FeedKind.POWER_ON, "2026-01-14T10:10"))
        // With a 15-minute hold, the 10-minute cut is a blink, and both of its events go.
        assertEquals(emptyList<FeedEvent>(), withoutRetracted(blink, 15))
        // With a 5-minute hold, the same cut is long enough, and both events stay.
        assertEquals(2, withoutRetracted(blink, 5).size)
        val voided = listOf(ev("1", FeedKind.POWER_OFF, "2026-01-14T10:00", void = true), ev("2", FeedKind.POWER_ON, "2026-01-14T11:00"))
        // A voided cut drops both events even though it lasted an hour, with the default hold.
        assertEquals(emptyList<FeedEvent>(), withoutRetracted(voided))
    }

    @Test
    fun `SvitloBot posts take the clock of the change, yesterday's after midnight`() {
        val off = svitlobotEvent(post("🔴 13:58 Світло зникло\nВоно було 3 год 12 хв", "svitlobot_x", 5, Instant.parse("2026-01-14T12:00:00Z")))!!
        assertEquals(FeedKind.POWER_OFF, off.kind)
        assertEquals("2026-01-14T13:58", off.at)
        // "3 год 12 хв" is counted as 192 minutes.
        assertEquals(192, off.minutes)
        // 22:05 UTC is 00:05 the next day in Kyiv, so 23:50 is taken as the day before the post's
        // local date.
        val late = svitlobotEvent(post("🟢 23:50 Світло з'явилося", "svitlobot_x", 6, Instant.parse("2026-01-14T22:05:00Z")))!!
        assertEquals("2026-01-14T23:50", late.at)
        assertNull(svitlobotEvent(post("Привіт", "svitlobot_x")))
    }

    @Test
    fun `water and accident channels give their events`() {
        // Only the first line becomes the event's text; the channel's trailing line is cut off.
        val water = waterEvent(post("Завтра не буде води з 9:00\n2️⃣ Новини громади", "vodasb"), rules)!!
        assertEquals(FeedKind.WATER_OFF, water.kind)
        assertEquals("Завтра не буде води з 9:00", water.text)
        assertEquals(listOf("kyiv-region"), water.regions)

        // An accidents channel bound to one region and town, which title the events it gives.
        val channel = FeedChannel("bucha_rem", "Буча РЕМ", KIND_ACCIDENTS, "kyiv-region", "Буча")
        val accident = channelAccidentEvent(post("Аварійне відключення у Бучі. Орієнтовне відновлення до 18:30", "bucha_rem"), channel, rules)!!
        assertEquals("Аварія · Буча", accident.title)
        assertEquals("відновлення до 18:30", accident.detail)
        // A post about restored power gives no accident.
        assertNull(channelAccidentEvent(post("Світло повернули після аварії", "bucha_rem"), channel, rules))
    }

    @Test
    fun `the water site's news become posts and water events, one per half hour`() {
        val html = """<div><a href="/news/avariya-1"><span class="date">14.01.2026</span> <span class="time">09:15</span>
            <p class="t">Відсутнє водопостачання на Оболоні</p></a></div>"""
        val post = parseSiteNews(html, "kyivvodokanal", "https://vodokanal.kyiv.ua").single()
        // The id is the date and time of the news as digits, year first.
        assertEquals(202601140915L, post.id)
        // 09:15 local is 07:15 UTC in winter.
        assertEquals(Instant.parse("2026-01-14T07:15:00Z"), post.at)
        // The relative href is joined to the site's base.
        assertEquals("https://vodokanal.kyiv.ua/news/avariya-1", post.link)
        val event = siteWaterEvent(post, rules)!!
        assertEquals(FeedKind.WATER_OFF, event.kind)
        assertEquals(listOf("kyiv", "kyiv-region"), event.regions)

        val channelOff = FeedEvent("vodasb/1", FeedKind.WATER_OFF, "2026-01-14T10:00", "", "", "")
        val siteOff = FeedEvent("kyivvodokanal/2", FeedKind.WATER_OFF, "2026-01-14T10:20", "", "", "")
        // The two offs are 20 minutes apart, within 30, so only the channel's is kept.
        assertEquals(listOf(channelOff), mergedWater(listOf(channelOff, siteOff), 30))
    }

    @Test
    fun `emergency headlines name districts, raions and towns that a location touches`() {
        // A left-bank headline expands to three districts.
        assertEquals(
            setOf("district:Дарницький", "district:Деснянський", "district:Дніпровський"),
            emergencyPlaces("Київ: екстрені відключення на лівому березі", "kyiv", emptyList()),
        )
        assertEquals(setOf("district:Оболонський"), emergencyPlaces("Київ: екстрені в Оболонському районі", "kyiv", emptyList()))
        // The district is the part after the dash.
        assertEquals("Оболонський", districtOfStreet("вул. Героїв — Оболонський"))

        // The raion comes from the town list entry whose name matches the location's town.
        val here = locationPlaces("kyiv-region", "Буча", "", listOf(TownName("Буча", "місто", "Бучанський")))
        assertEquals(setOf("raion:Бучанський", "town:Буча"), here)
        assertTrue(touches(setOf("raion:Бучанський"), "kyiv-region", here))
        // A raion the location is not in does not touch it.
        assertEquals(false, touches(setOf("raion:Броварський"), "kyiv-region", here))
    }

    @Test
    fun `towns are found by how people type them`() {
        // The key is lowercased, the hyphen becomes a space and і becomes и, so spellings typed
        // either way meet.
        assertEquals("била церква", townKey("Біла-Церква"))
        val towns = parseTowns("""{"towns":{"kyiv-region":[["Петропавлівська Борщагівка","село","Бучанський",""],
            ["Бориспіль","місто","Бориспільський",""],["Борова","селище","Фастівський",""],
            ["Самар","місто","Самарівський","Новомосковськ"]]}}""").getValue("kyiv-region")
        // A hint matches at the start of any word, so the third name matches on its second word.
        assertEquals(listOf("Бориспіль", "Борова", "Петропавлівська Борщагівка"), townHints(towns, "бор").map { it.name })
        // The fourth column is searched too, so that name finds Самар.
        assertEquals(listOf("Самар"), townHints(towns, "новомос").map { it.name })
        // A single letter gives no hints.
        assertEquals(emptyList<TownName>(), townHints(towns, "б"))
    }

    @Test
    fun `each phone maker gets its background steps, Android's battery step first`() {
        assertEquals(Vendor.XIAOMI, vendorOf("Xiaomi"))
        // Different maker names can share one Vendor value.
        assertEquals(Vendor.HUAWEI, vendorOf("HONOR"))
        assertEquals(Vendor.OTHER, vendorOf("Google"))
        val xiaomi = backgroundSteps(Vendor.XIAOMI)
        assertEquals(4, xiaomi.size)
        // Android's battery step comes first, and every step of this vendor has a picture.
        assertEquals(StepOpen.ANDROID_BATTERY, xiaomi[0].open)
        assertTrue(xiaomi.all { it.imageRes != null })
        assertEquals(3, backgroundSteps(Vendor.SAMSUNG).size)
        assertEquals(2, backgroundSteps(Vendor.OTHER).size)
        assertTrue(Vendor.values().all { it.label.isNotBlank() })
    }
}
