package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A picture of the user's own, kept with its [id]. */
class OwnPicture(val id: String, val picture: ImageBitmap)
