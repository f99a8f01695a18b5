package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.core.BotChannel
import io.github.zentafen.vartovyisvitla.core.FeedChannel
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.Town

/**
 * Лабораторія — все з UI-керованого. Нічого сюди не вшиваємо: що дістати —
 * вибирають вручну, з чим зливатись — вмикають тумблерами.
 * [bots] — РЕЄСТР ботів: живі й архівні.
 */
data class Lab(
    val emergencies: Boolean = false,    // ДТЕК Аварійні
    val accidents: Boolean = false,      // ДТЕК Погодинні
    val power: Boolean = false,          // «Де є світло»
    val water: Boolean = false,          // канали «Вода»
    /** Джерела, від яких ВІДМОВИЛИСЬ (ключ — [sourceKey]). */
    val muted: Set<String> = emptySet(),
    /** Реєстр відкритих ботів, живих і архівних. */
    val bots: List<BotChannel> = emptyList(),
    /** Відкриті області. */
    val regions: List<String> = emptyList(),
    /** Відкриті міста. */
    val towns: List<Town> = emptyList(),
    /** що справді тягнемо з «Де є світло»: ключ → обрані боти/канал. */
    val picks: Map<String, List<String>> = emptyMap(),
    /** плоскі канали (Аварійні / Погодинні / Вода), відкриті руками. */
    val channels: List<FeedChannel> = emptyList(),
) {
    val dtek get() = emergencies || accidents
    val any get() = dtek || power || water

    /** Чи слухаємо джерело? Не вимкнули — чуємо. */
    fun hears(kind: String, channel: String, region: String): Boolean =
        sourceKey(kind, channel, region) !in muted

    /**
     * Хто дає світло для черги: канал з правил, якщо місце збігається,
     * і всі живі боти цієї черги.
     */
    fun ownPower(region: String, town: String, queue: String, rules: FeedRules): List<String> = buildList {
        // The rules channel is added first, and only when both region and town match.
        if (region == rules.powerRegion && town == rules.powerArea) add(rules.powerChannel)
        bots.filter { !it.archived && it.region == region && it.town == town && it.queue == queue }
            .forEach { add(it.name) }
    }

    /** Ліве вікно «Створити» — одні живі, без архівів. */
    val liveBots get() = bots.filter { !it.archived }

    /** Архівні боти, обрані для черги або прив'язані до неї місцем. */
    fun archivedPower(region: String, town: String, queue: String): List<String> {
        val picked = picks[pickKey(region, town, queue)].orEmpty()
        return bots
            .filter { it.archived && (it.name in picked || (it.region == region && it.town == town && it.queue == queue)) }
            .map { it.name }
    }

    /** Переносить ботів до архіву, не прибираючи з реєстру. */
    fun archiveBots(gone: Collection<BotChannel>) = copy(
        bots = bots.map { if (it.name in gone.map { g -> g.name }) it.copy(archived = true) else it },
    )

    /** Повернути з архіву — знов у «Створити». */
    fun restoreBot(name: String) = copy(bots = bots.map {
        // Matches by name, so every entry with that name is restored.
        if (it.name == name) it.copy(archived = false) else it
    })

    /**
     * Що з черги тягнути. Поки вибору нема — усе своє ([ownPower]), крім
     * вимкненого.
     *
     * Щойно вибір є (picks ≠ null) — лише вибране: зі своїх і з живих ботів.
     */
    fun pickedPower(region: String, town: String, queue: String, rules: FeedRules): List<String> {
        val own = ownPower(region, town, queue, rules)
        // A missing key means nothing has been chosen yet, which is different from an empty list
        // (nothing pulled). The rules channel is checked under rules.powerRegion because its mute
        // key uses that region, not the queue's.
        val chosen = picks[pickKey(region, town, queue)] ?: return own.filter {
            hears("power", it, if (it == rules.powerChannel) rules.powerRegion else region)
        }
        // Вибрані свої, а далі вибрані живі боти, яких серед своїх нема.
        val live = liveBots.map { it.name }
        // Own sources keep their order first, then live bots not already listed, so nothing
        // repeats. Archived bots never come back here, even if picked.
        return own.filter { it in chosen } + live.filter { it in chosen && it !in own }
    }

    /**
     * Turning off the last channel stores an empty list, and the queue then pulls nothing rather
     * than falling back to the default.
     */
    fun withPick(region: String, town: String, queue: String, rules: FeedRules, channel: String, on: Boolean): Lab {
        val cur = pickedPower(region, town, queue, rules)
        // The first toggle stores the whole current default as an explicit choice. Example: own =
        // [R, A] with A muted; switching on B stores [R, B]. From then on, mutes no longer filter
        // this queue.
        val next = if (on) (cur + channel).distinct() else cur - channel
        return copy(picks = picks + (pickKey(region, town, queue) to next))
    }

    /** Канали міста за kind; [archived] — разом з архівними. */
    fun channelsOf(kind: String, region: String, town: String, archived: Boolean = false) =
        channels.filter { it.kind == kind && it.region == region && it.town == town && (archived || !it.archived) }

    /** Чи слухаємо плоский канал? Живий, його тумблер увімкнено і не вимкнений вручну. */
    fun hearsChannel(channel: FeedChannel) = !channel.archived && (if (channel.kind == "water") water else accidents) &&
        hears(channel.kind, channel.name, channel.region)

    /** Переносить плоский канал до архіву або повертає з нього. */
    fun withChannelArchived(channel: FeedChannel, archived: Boolean) = copy(
        channels = channels.map { if (it == channel) it.copy(archived = archived) else it },
    )

    /** Прибирає місто. [wipe] — видалити його ботів і канали повністю;
     *  інакше — перенести їх до архіву. */
    fun withoutTown(region: String, town: String, wipe: Boolean): Lab {
        val gone = bots.filter { it.region == region && it.town == town }
        val goneChannels = channels.filter { it.region == region && it.town == town }
        val lab = if (wipe) withoutBots(gone) else archiveBots(gone)
        // Mute keys are dropped only on wipe. Archived channels keep theirs, so a restored channel
        // stays muted.
        val stillMuted = if (wipe) lab.muted -
            goneChannels.map { sourceKey(it.kind, it.name, it.region) }.toSet() else lab.muted
        // Channels and muted come from lab, so the bot changes above are kept. Towns are
        // unaffected by them.
        return lab.copy(
            towns = towns - Town(region, town),
            channels = if (wipe) lab.channels - goneChannels.toSet()
                else lab.channels.map { if (it in goneChannels) it.copy(archived = true) else it },
            muted = stillMuted,
        )
    }

    /** Бота не стало — жодних слідів ні в реєстрі, ні в muted, ні в picks. */
    fun withoutBots(gone: Collection<BotChannel>) = copy(
        bots = bots - gone.toSet(),
        muted = muted - gone.map { sourceKey("power", it.name, it.region) }.toSet(),
        picks = picks.mapValues { (_, v) -> v - gone.map { it.name }.toSet() },
    )
}
