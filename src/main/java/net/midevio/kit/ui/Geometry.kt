package net.midevio.kit.ui

/** The x of each column and the y of each row of the grid. */
internal class Geometry {
    /**
     * Both lists start empty, so indexing before assignment throws.
     */
    var colX: List<Float> = emptyList()
    var rowY: List<Float> = emptyList()
}
