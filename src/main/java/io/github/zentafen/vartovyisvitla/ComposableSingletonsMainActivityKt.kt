package io.github.zentafen.vartovyisvitla

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Незмінні компоновані лямбди: напис кнопки і заголовок повідомлення про те,
 * що перевірка зараз недоступна.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * Button label, kept as one shared lambda instead of being rebuilt on each composition.
     */
    internal val `lambda$1709797974`: @Composable RowScope.() -> Unit = {
        Text(text = "Зрозуміло")
    }

    internal val `lambda$1140607215`: @Composable () -> Unit = {
        Text(text = "Перевірка зараз недоступна")
    }
}
