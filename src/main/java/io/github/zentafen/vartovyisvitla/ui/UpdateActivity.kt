/*
 * Shows a dialog that offers one release and lets the user put it off, or download and install it.
 * onCreate takes the release that was explicitly picked, clearing it so it is used only once, or
 * else the currently available one. With neither, the activity finishes before drawing anything.
 * The Compose content keeps a status line and a busy flag in remembered state. The install button
 * checks install permission through mayInstall, opens the release page when there is no package
 * file, or downloads in a coroutine that reports percent into status and then passes the file to
 * install, which starts the system installer.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.R
import io.github.zentafen.vartovyisvitla.data.Release
import io.github.zentafen.vartovyisvitla.data.Updates
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

private const val TAG = "UpdateWindow"

/** The release notes, read and coloured by hand. */
private fun styledNotes(body: String): AnnotatedString = buildAnnotatedString {
    val raw = body.replace(Regex("(?s)<!--.*?-->"), "").lines().map { it.trim() }.filter(String::isNotEmpty)
    // The "what's new" heading and comment lines are left out.
    val said = raw.filter {
        val s = it.trimStart('#', ' ').trimEnd(':', ' ').lowercase()
        s != "що нового" && !it.startsWith("<!--")
    }
    var inTestBuild = false
    said.forEachIndexed { i, line ->
        if (i > 0) append("\n")
        val isHeading = line.startsWith("#")
        // The heading marks and the bold markers are not needed on the screen.
        var item = line.trimStart('#', ' ').replace("**", "")
            .replace("Сира версія", "Дебаг-версія")
        val isBullet = item.startsWith("- ") || item.startsWith("* ")
        // A saying takes its own colour.
        val colour = sayingColour(item)
        if (colour != null) {
            withStyle(SpanStyle(color = colour, fontStyle = FontStyle.Italic)) {
                append(item)
            }
            return@forEachIndexed
        }
        if (isHeading && item.lowercase().contains("тестова збірка")) {
            inTestBuild = true
            withStyle(SpanStyle(color = Palette.red, fontWeight = FontWeight.Bold)) {
                append(item.uppercase())
            }
            return@forEachIndexed
        }
        // Plain paragraphs under the test build heading are toned down;
        // a bullet or another heading ends that section.
        if (inTestBuild && !isHeading && !isBullet) {
            withStyle(SpanStyle(color = Palette.muted, fontStyle = FontStyle.Italic)) { append(item) }
            return@forEachIndexed
        }
        if (isBullet || isHeading) inTestBuild = false
        if (isBullet) item = item.drop(2)
        append(item)
    }
}

/** A saying — a line wholly in «» quotes — is set apart in gold; other lines get null. */
private fun sayingColour(line: String): Color? =
    if (line.startsWith("«") && line.endsWith("»")) Palette.gold else null

/**
 * The update window.
 */
class UpdateActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading and then clearing Updates.picked means a picked release drives only this
        // onCreate; if onCreate runs again without picked being set anew, it reads null and falls
        // back to the available release, switching to the generic heading and button labels.
        val picked = Updates.picked
        Updates.picked = null
        val offered = picked ?: Updates.available.value
        // Finishing and returning before setContent means no UI is built when nothing is offered.
        if (offered == null) {
            Journal.warn("UpdateWindow", "opened with no update waiting")
            finish(); return
        }

        setContent {
            VartovyiTheme {
                val scope = rememberCoroutineScope()
                // An empty status makes the bottom line show the default hint; busy is true only
                // while a download runs and disables both buttons and closing by tapping outside.
                var status by remember { mutableStateOf("") }
                var busy by remember { mutableStateOf(false) }
                // Passing indication = null with this source gives the backdrop click no visual
                // ripple.
                val source = remember { MutableInteractionSource() }

                Box(
                    modifier = Modifier.fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(interactionSource = source, indication = null) {
                            if (!busy) finish()
                        }
                        .systemBarsPadding()
                        .padding(horizontal = 22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The card's own empty clickable takes taps inside it, so they never reach the
                    // backdrop handler that would close the window.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(Palette.card)
                            .border(1.dp, Palette.outline, RoundedCornerShape(20.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { }
                            .padding(16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(R.drawable.logo),
                                contentDescription = null,
                                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(11.dp)),
                            )
                            Column(modifier = Modifier.padding(start = 12.dp)) {
                                // A null picked means an automatic offer, which gets the generic
                                // heading; otherwise isTest is checked before trackOf, so a test
                                // build is labelled as a test even if its track would also match
                                // BETA.
                                val heading = when {
                                    picked == null -> "Доступне оновлення!"
                                    Updates.isTest(offered.version) -> "🧪 Тестова збірка"
                                    Updates.trackOf(offered.version) ==
                                        Updates.Track.BETA -> "Бета-версія"
                                    else -> "Релізна версія"
                                }
                                Text(
                                    heading,
                                    color = Palette.gold,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The date part is added only when non-empty: version "1.2.0" with
                                // date "" gives "Версія 1.2.0", and with a date it gives "Версія
                                // 1.2.0 · " followed by the date.
                                Text(
                                    "Версія ${offered.version}" +
                                        if (offered.date.isNotEmpty()) " · ${offered.date}" else "",
                                    color = Palette.muted,
                                    fontSize = 13.sp,
                                )
                            }
                        }

                        Column(
                            modifier = Modifier.padding(top = 12.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Palette.night)
                                .padding(12.dp),
                        ) {
                            Text("Що нового", color = Palette.gold, fontSize = 14.sp,
                                 fontWeight = FontWeight.Medium)
                            val notesScroll = rememberScrollState()
                            // Notes are capped at 260 dp high and scroll. The same scroll state
                            // goes to scrollbar and verticalScroll so the two stay in step.
                            Column(
                                modifier = Modifier.padding(top = 6.dp)
                                    .heightIn(max = 260.dp)
                                    .scrollbar(notesScroll)
                                    .verticalScroll(notesScroll),
                            ) {
                                // A body that styles to an empty AnnotatedString is replaced by a
                                // fixed fallback sentence, so the box never shows up blank.
                                Text(
                                    styledNotes(offered.body).let {
                                        if (it.isEmpty()) AnnotatedString("Нова версія вже на GitHub.")
                                        else it
                                    },
                                    color = Palette.text,
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                        }

                        Text(
                            "У тебе зараз 1.0.0-release.",
                            color = Palette.muted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Only an automatic offer (picked == null) is recorded through
                            // Updates.dismiss by its key. A manually picked release simply closes.
                            Text(
                                "Пізніше",
                                color = Palette.muted,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .border(1.dp, Palette.outline, RoundedCornerShape(14.dp))
                                    .clickable(enabled = !busy) {
                                        if (picked == null) Updates.dismiss(this@UpdateActivity, offered.key)
                                        finish()
                                    }
                                    .padding(vertical = 10.dp),
                            )
                            Text(
                                when {
                                    // busy is checked first, so the download label wins over both
                                    // idle labels. When idle, a picked release reads "Встановити"
                                    // and an automatic offer reads "Оновити зараз".
                                    busy -> "Завантаження…"; picked != null -> "Встановити"; else -> "Оновити зараз"
                                },
                                color = Palette.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Palette.gold)
                                    .clickable(enabled = !busy) {
                                        // When permission is missing, mayInstall has already
                                        // opened the settings screen. This click ends there, and
                                        // the user must tap again after granting it.
                                        if (!mayInstall()) {
                                            status = "Дозволь «Вартовому Світла» встановлювати застосунки й натисни ще раз."
                                            return@clickable
                                        }
                                        // With no package file the release's html_url opens
                                        // through ACTION_VIEW instead; busy stays false and
                                        // nothing is downloaded.
                                        if (offered.apk.isEmpty()) { // there is no file; open the page
                                            startActivity(Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(offered.html_url)))
                                            return@clickable
                                        }
                                        // busy is set before the coroutine starts, so the buttons
                                        // are disabled at once and a second tap cannot start a
                                        // second download.
                                        busy = true
                                        status = "Завантаження… 0%"
                                        scope.launch {
                                            try {
                                                // The callback receives a whole percentage and
                                                // rewrites status each time, e.g. 42 shows
                                                // "Завантаження… 42%".
                                                val apk = Updates.download(this@UpdateActivity, offered) {
                                                    status = "Завантаження… $it%"
                                                }
                                                // The message is set before install because install
                                                // only starts the system installer. The outcome of
                                                // the installation is not observed here.
                                                status = "Підтверди встановлення у вікні Android."
                                                install(apk)
                                            } catch (e: Exception) {
                                                Journal.error("UpdateWindow",
                                                    "${offered.version} could not be downloaded", e)
                                                status = "Не вдалося завантажити. Перевір інтернет і спробуй ще раз."
                                            } finally {
                                                // Resetting in finally re-enables the buttons after
                                                // success and after failure alike.
                                                busy = false
                                            }
                                        }
                                    }
                                    .padding(vertical = 10.dp),
                            )
                        }
                        // The hint shows only while status is empty; after the first tap the
                        // latest status replaces it.
                        Text(
                            status.ifEmpty { "Android попросить підтвердити встановлення" },
                            color = Palette.muted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                }
            }
        }
    }

    /** Whether this app may install packages; if not, opens the setting for it. */
    private fun mayInstall(): Boolean {
        // Returns true with no side effect once the app has been allowed to request package
        // installs.
        if (packageManager.canRequestPackageInstalls()) return true
        Journal.info("UpdateWindow", "installing is not allowed yet: the setting is opened")
        // The package: URI opens the settings screen for this app's own "install unknown apps"
        // permission rather than a general list.
        startActivity(Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")))
        return false
    }

    /** Hand the file to Android's system package installer. */
    fun install(apk: File) {
        // getUriForFile throws if no FileProvider is registered under the "$packageName.files"
        // authority or the file lies outside its configured paths; such an exception propagates to
        // the caller's catch.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", apk)
        // The package-archive MIME type routes the intent to the installer.
        // FLAG_GRANT_READ_URI_PERMISSION lets it read the content URI, and FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // Logged once startActivity returns, which means only that the installer was launched, not
        // that installation succeeded.
        Journal.info("UpdateWindow", "${apk.name} handed to the installer")
    }
}
