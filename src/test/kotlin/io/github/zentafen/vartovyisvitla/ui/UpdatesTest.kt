/*
 * Covers the update check in Updates: the once-a-day notice for a newer release, UpdateActivity
 * with its release notes, dismissing the offer, version comparison, a failed request, and
 * downloading and installing the apk. Updates keeps the day of its last check and the offered
 * release in the updates shared preferences, and publishes the offer through Updates.available.
 * The tests edit those preferences directly, to rewind the day or to plant a release, before
 * calling daily or load. Notices are counted only on the updates channel of the shadow
 * NotificationManager.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.data.Release
import io.github.zentafen.vartovyisvitla.data.Updates
import io.github.zentafen.vartovyisvitla.data.compareVersions
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun close() = Ui.close()
    /**
     * The updates preferences hold checked_day and the offered release under "available".
     */
    private val prefs get() = app.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /**
     * Only notices on the updates channel count, so notices from other channels cannot affect
     * these checks.
     */
    private fun told() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.channelId == Channel.UPDATES.id }

    @Test
    fun `a newer release is told once a day, offered with its notes, and later keeps it from being told again`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first daily run of the day finds the release and posts exactly one notice.
        runBlocking { Updates.daily(app) }
        // The stand-in's newest are a draft (1.2.0) and a test build (1.1.0-beta1): a release build takes 1.0.1.
        val notice = told().single()
        assertEquals("Доступне оновлення 1.0.1", notice.extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second run on the same day posts nothing, even after the first notice has been
        // cancelled.
        runBlocking { Updates.daily(app) }
        assertTrue(told().isEmpty())

        // The notice's own content intent launches UpdateActivity, as tapping the notice would.
        val window = Ui.open(Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(notice.contentIntent).savedIntent))
        Ui.settle()
        for (text in listOf("Доступне оновлення!", "Версія 1.0.1 · 10.12.2026", "Віджет оновлюється одразу після перевірки",
            "Виправлено нагадування перед відключенням опівночі", "Оновити зараз")) assertTrue(text, Ui.shows(text))
        // The release notes are shown rendered, so no Markdown bold markers or HTML comments
        // appear in the texts.
        assertTrue(Ui.texts().none { "**" in it || "<!--" in it })
        Ui.tap("Пізніше")
        assertTrue(window.isFinishing)
        // Later closes the window and clears the current offer.
        assertNull(Updates.available.value)

        // The next day's check finds it again, and keeps quiet about it.
        prefs.edit().putString("checked_day", LocalDate.now().minusDays(1).toString()).apply()
        runBlocking { Updates.daily(app) }
        assertEquals("1.0.1", Updates.available.value?.version)
        // The offer comes back, but no second notice is posted for the version already put off
        // with Later.
        assertTrue(told().isEmpty())
    }

    @Test
    fun `an older or equal release is not offered`() {
        // Stores a release with the given tag and a code inside an HTML comment in its body,
        // reloads Updates from the prefs, and returns the version then offered, or null if none.
        fun kept(tag: String, code: Int): String? {
            prefs.edit().putString("available", Json.encodeToString(Release(tag_name = tag, body = "<!-- code: $code -->"))).apply()
            Updates.load(app)
            return Updates.available.value?.version
        }
        // This build is 1.0.0-release, code 911691.
        assertNull(kept("v0.9.4", 911600))
        // A release with the same code and version is not newer, whether or not its tag has the
        // -release suffix.
        assertNull(kept("v1.0.0", 911691))
        assertNull(kept("v1.0.0-release", 911691))
        assertEquals("1.0.1", kept("v1.0.1", 911702))
        assertTrue(compareVersions("1.0.10", "1.0.9") > 0)
        // Missing parts count as equal to zero, numeric parts compare as numbers (10 > 9), a plain
        // release ranks above its pre-releases, and rc ranks above beta.
        assertEquals(0, compareVersions("1.0", "1.0.0"))
        assertTrue(compareVersions("1.0.0", "1.0.0-beta1") > 0)
        assertTrue(compareVersions("1.0.0-rc2", "1.0.0-beta5") > 0)
        assertTrue(compareVersions("1.1.0-beta1", "1.0.1") > 0)
    }

    @Test
    fun `a failing request gives the failure`() {
        // No connection kept from an earlier check may slip past the closed door below.
        (Updates::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient)
            .connectionPool.evictAll()
        // Pointing https at a proxy on a local port makes the request fail to connect. The finally
        // block clears both properties so that later tests connect normally.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            val activity = openSettings()
            Ui.tap("Перевірити оновлення")
            Ui.waitFor("Перевірити не вдалося: Failed to connect")
            // A failed check starts no activity.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun `the download writes the apk and hands it to the installer`() {
        val activity = openSettings()
        // The settings page shows the available version once its own check has finished.
        Ui.waitFor("Доступна версія 1.0.1")
        Ui.tap("Доступна версія 1.0.1")
        Ui.tap("Завантажити")
        // The download step starts UpdateActivity, and that started intent is built into a real
        // window here.
        val window = Ui.open(Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(activity).nextStartedActivity))
        Ui.settle()
        assertTrue(Ui.shows("Релізна версія"))

        Ui.tap("Встановити")
        // Without permission to install unknown apps, the first Install tap opens that system
        // setting and asks the user to tap again.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(window).nextStartedActivity.action)
        assertTrue(Ui.shows("Дозволь «Вартовому Світла» встановлювати застосунки й натисни ще раз."))

        // Granting the permission on the shadow package manager lets the second tap go on to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Ui.tap("Встановити")
        Ui.waitFor("Підтверди встановлення у вікні Android.")
        val install = shadowOf(window).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://${app.packageName}.files/updates/vartovyi-svitla-1.0.1.apk"), install.data)
        // The apk written to the cache must match the release asset byte for byte.
        assertArrayEquals(
            File("stubs/releases/assets/vartovyi-svitla-1.0.1.apk").readBytes(),
            File(app.cacheDir, "updates/vartovyi-svitla-1.0.1.apk").readBytes(),
        )
    }
}
