package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Turns a grid index into the span that span returns for items[index]. index must lie within
 * items, or items[index] throws.
 */
class ItemSpanLambda8(
    span: Function2<LazyGridItemSpanScope, io.github.zentafen.vartovyisvitla.data.Location, GridItemSpan>,
    items: List<io.github.zentafen.vartovyisvitla.data.Location>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    private val span: Function2<LazyGridItemSpanScope, io.github.zentafen.vartovyisvitla.data.Location, GridItemSpan>

    private val items: List<io.github.zentafen.vartovyisvitla.data.Location>

    init {
        this.span = span
        this.items = items
    }

    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
