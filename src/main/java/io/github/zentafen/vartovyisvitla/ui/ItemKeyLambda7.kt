package io.github.zentafen.vartovyisvitla.ui

/**
 * Turns a grid index into the key that key gives for items[index]. Keys must be unique within the
 * grid.
 */
class ItemKeyLambda7(
    key: Function1<io.github.zentafen.vartovyisvitla.data.Location, Any>,
    items: List<io.github.zentafen.vartovyisvitla.data.Location>
) : Function1<Int, Any> {
    private val key: Function1<io.github.zentafen.vartovyisvitla.data.Location, Any>

    private val items: List<io.github.zentafen.vartovyisvitla.data.Location>

    init {
        this.key = key
        this.items = items
    }

    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
