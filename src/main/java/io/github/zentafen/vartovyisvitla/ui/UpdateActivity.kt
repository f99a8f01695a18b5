package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import java.util.Locale

private const val TAG = "UpdateWindow"

/** The release notes, read and coloured by hand. */
private fun styledNotes(body: String): AnnotatedString = buildAnnotatedString {
    val raw = body.lines().map { it.trim() }.filter(String::isNotEmpty)
    // The "what's new" heading and comment lines are left out.
    val said = raw.filter {
        val s = it.trimStart().trimEnd().lowercase()
        s != "що нового" && !it.startsWith("<!--")
    }
    var inTestBuild = false
    said.forEachIndexed { i, line ->
        if (i > 0) append("\n")
        val isHeading = line.startsWith("#")
        // The bold markers are not needed on the screen.
        var item = line.trimStart().replace("**", "")
            .replace("Сира версія", "Дебаг-версія")
        val isBullet = item.startsWith("- ") || item.startsWith("* ")
        // A saying takes its own colour.
        val mode = sayingColour(item)
        if (mode != null) {
            withStyle(SpanStyle(color = mode, fontStyle = FontStyle.Italic)) {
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
        // a bullet ends that section.
        if (inTestBuild && !isHeading && !isBullet) {
            withStyle(SpanStyle(color = Palette.muted, fontStyle = FontStyle.Italic)) { append(item) }
            return@forEachIndexed
        }
        if (isBullet) inTestBuild = false
        if (isBullet) item = item.drop(2)
        append(item)
    }
}
