package io.github.zentafen.vartovyisvitla.ui

/**
 * Turns a grid index into the content type for items[index]. Cells with equal types can reuse each
 * other's composition, and null is a valid type.
 */
class ItemContentTypeLambda4(
    contentType: Function1<io.github.zentafen.vartovyisvitla.data.Location, Any?>,
    items: List<io.github.zentafen.vartovyisvitla.data.Location>
) : Function1<Int, Any?> {
    private val contentType: Function1<io.github.zentafen.vartovyisvitla.data.Location, Any?>

    private val items: List<io.github.zentafen.vartovyisvitla.data.Location>

    init {
        this.contentType = contentType
        this.items = items
    }

    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
