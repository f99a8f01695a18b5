package io.github.zentafen.vartovyisvitla

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.zentafen.vartovyisvitla.ui.Intro
import io.github.zentafen.vartovyisvitla.ui.IntroScreen
import io.github.zentafen.vartovyisvitla.ui.Palette
import io.github.zentafen.vartovyisvitla.ui.ThemeChoice
import io.github.zentafen.vartovyisvitla.ui.Themes
import io.github.zentafen.vartovyisvitla.ui.VartovyiTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so whatever it applies is already in place when the activity
        // builds its window.
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        // Only on a fresh start: a recreated activity gets the same intent again and would reopen
        // the same screen.
        if (savedInstanceState == null) openFromNotification(intent)
        // Not on a recreated Activity: it keeps its saved state.
        if (savedInstanceState == null && Intro.due(this)) model.showIntro()
        setContent {
            // Adaptive: while the app stays open, re-apply the theme every minute.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000)
                    // Waits first, since onCreate has just applied the theme; other choices are
                    // left alone.
                    if (Themes.choice.value == ThemeChoice.ADAPTIVE) Themes.apply(this@MainActivity)
                }
            }
            val isLight = Palette.isLight()
            // Keep the system-bar colors in step with the theme: transparent
            // bars with icons contrasting the palette.
            LaunchedEffect(isLight) {
                // Light bars get dark icons and dark bars get light ones; both scrims are
                // transparent, so the content shows through.
                val style = if (isLight) SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                else SystemBarStyle.dark(Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            // Remembered, so recomposition does not bring the splash back; false after recreation,
            // so it is skipped.
            var splash by remember { mutableStateOf(savedInstanceState == null) }
            // The starting screen (1.2 s), only when there's no saved state.
            LaunchedEffect(Unit) {
                // After 1.2 s the splash gives way to the intro or the main screens; if it started
                // false, nothing happens.
                if (splash) { delay(1200); splash = false }
            }
            VartovyiTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    if (splash) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .safeDrawingPadding()
                                .padding(horizontal = 24.dp, vertical = 28.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Вартовий Світла",
                                color = Palette.gold,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 16.dp, bottom = 20.dp)
                            )
                            // Takes the height left between the two texts.
                            Image(
                                painter = painterResource(R.drawable.splash_owl),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                            )
                            Text(
                                text = "Твій персональний контроль електропостачання",
                                color = Palette.text,
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 20.dp, bottom = 16.dp)
                            )
                        }
                    }
                    else {
                        val introOn by model.intro.collectAsStateWithLifecycle()
                        if (introOn) {
                            // The intro, when due, replaces the main screens until introDone hides
                            // it.
                            IntroScreen(
                                onDone = { model.introDone() },
                                onNotifySetup = {
                                    model.introDone()
                                    model.openSettings(section = "background")
                                },
                                modifier = Modifier.safeDrawingPadding()
                            )
                        }
                        else {
                            // Edge-to-edge draws under the system bars, so the screens pad
                            // themselves out of them.
                            AppScreens(model, modifier = Modifier.safeDrawingPadding())
                        }
                    }
                }
            }
        }
    }

    // Intents arriving while the activity already exists come here instead of onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromNotification(intent)
    }

    private fun openFromNotification(intent: Intent?) {
        // The intent is nullable, so the call gives Boolean? and only an explicit true counts.
        val addLocation = intent?.getBooleanExtra("add_location", false) == true
        if (addLocation) {
            Journal.debug("Main", "opened from an empty widget: adding a location")
            intent?.removeExtra("add_location") // single-use
            model.open("add")
            return
        }
        // The add_location case has already returned, so it wins over a location extra; with
        // neither extra, nothing is opened.
        val group = intent?.getStringExtra("location") ?: return
        // Remove the flag: it's single-use, the intent survives activity recreation.
        val onTomorrow = intent.getBooleanExtra("tomorrow", false)
        intent.removeExtra("tomorrow")
        Journal.debug("Main", "opened from a notification: $group" + (if (onTomorrow) ", on tomorrow" else ""))
        // Set before open(group) so the tomorrow flag is already in place when that location is
        // opened.
        if (onTomorrow) model.tomorrowFor.value = group
        model.open(group)
    }
}
