package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.R

@Composable
private fun BackgroundPicture(onBackground: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Panel {
        }
        listOf(R.drawable.bg_xiaomi_autostart, R.drawable.bg_xiaomi_energy)
            .forEach { image ->
                val painter = painterResource(image)
                // Height follows the drawable's own width-to-height ratio, so filling the width
                // never stretches the picture.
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
        // Modifier order matters: the top padding sits outside the tint, clickable covers the
        // whole tinted pill, and the inner padding enlarges both the pill and its touch area.
        Text(
            "Налаштувати зараз",
            fontSize = 15.sp,
            color = onTinted(Palette.Gold),
            modifier = Modifier
                .padding(top = 18.dp)
                .tinted(Palette.Gold, RoundedCornerShape(20.dp))
                .clickable {
                    // Logged before the callback, so the tap is recorded even if onBackground
                    // throws.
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
        // The weight gives the title all width left over after trailing, keeping trailing at the
        // row's end; long titles wrap instead of pushing it out.
        Text(
            "$number. $title",
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        trailing()
    }
}
