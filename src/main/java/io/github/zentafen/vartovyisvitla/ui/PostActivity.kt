/*
 * Shows one kept feed post in two places. PostActivity opens from a notification whose Intent,
 * built by the companion's intent(), carries the post id under the "post" extra. It looks the
 * event up in app.feed and draws its title and body on the night background. PostDialog shows the
 * same body in a dialog over the events list and can also end an emergency. Both use PostBody,
 * which lays out the post's time and channel, its scrolling text and an optional link.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.FeedRules
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private const val TAG = "Post"

/**
 * Unlike the "HH:mm" stamps on the home screen, this full stamp always includes the date, since a
 * post may be days old.
 */
private val POSTED = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * The post a notification told of ("channel/number", kept among the feed's events): its text,
 * channel and time, and its link. A post no longer kept closes the window at once.
 */
class PostActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        // A missing extra becomes "" rather than null, so it goes through the same lookup as any
        // other id instead of throwing.
        val id = intent.getStringExtra(EXTRA_POST).orEmpty()
        val event = app.feed.event(id)
        if (event == null) {
            Journal.warn(TAG, "$id: the post is no longer kept")
            // finish() does not stop onCreate, so the return is needed to keep setContent from
            // composing with a null event.
            finish(); return
        }
        Journal.info(TAG, "$id opened from a notification")
        setContent {
            VartovyiTheme {
                Column(Modifier.fillMaxSize().background(Palette.night).systemBarsPadding().padding(horizontal = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Back just finishes this activity; no other screen is started from here.
                        IconButton(onClick = ::finish) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                        Text(event.title, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                    Panel(Modifier.padding(top = 8.dp)) { PostBody(event, app.feed.rules) }
                }
            }
        }
    }

    companion object {
        /**
         * The same key is written by intent() and read in onCreate, so the two must stay in step.
         */
        private const val EXTRA_POST = "post"

        /** Opens the post with the id [postId]. */
        fun intent(context: Context, postId: String): Intent =
            Intent(context, PostActivity::class.java).putExtra(EXTRA_POST, postId)
    }
}

/**
 * The post of the event tapped in the events list. With the emergency that such a post begins still
 * on, it can be ended here.
 */
@Composable
internal fun PostDialog(
    event: FeedEvent?,
    rules: FeedRules,
    emergencyOn: Boolean,
    onEmergencyOff: () -> Unit,
    onClose: () -> Unit,
) {
    // With no event nothing is composed, so the dialog is on screen only while the caller passes
    // an event.
    if (event == null) return
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(event.title, fontSize = 18.sp) },
        text = { PostBody(event, rules) },
        confirmButton = { TextButton(onClick = onClose) { Text("Закрити", color = Palette.gold) } },
        dismissButton = if (emergencyOn && event.kind == FeedKind.EMERGENCY_ON) {
            {
                // The emergency is ended first and the dialog is closed after, so one tap does
                // both.
                TextButton(onClick = { onEmergencyOff(); onClose() }) {
                    Text("Екстрені скінчились", color = Palette.muted)
                }
            }
        } else null,
        containerColor = Palette.card,
    )
}

/** When and from which channel, the text (scrolling when long) and the link to open in the browser. */
@Composable
private fun PostBody(event: FeedEvent, rules: FeedRules) {
    val uri = LocalUriHandler.current
    // A channel the rules do not name goes by its address.
    val source = rules.channelName(event.channel).let { if (it == event.channel) "@$it" else it }
    Column {
        // event.at is parsed as an ISO local date-time before it is formatted with POSTED.
        Text("${LocalDateTime.parse(event.at).format(POSTED)} · $source", color = Palette.muted, fontSize = 12.sp)
        Text(
            event.text, fontSize = 14.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 8.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        )
        // Posts with an empty link get no "Відкрити допис" row at all.
        if (event.link.isNotEmpty()) {
            Text(
                "Відкрити допис  ↗", color = Palette.blue, fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(6.dp))
                    .clickable { uri.openUri(event.link) }.padding(4.dp),
            )
        }
    }
}
