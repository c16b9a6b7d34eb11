package net.midevio.kit.ui

/** Координаты колонок и строк сетки. */
internal class Geometry {
    /**
     * Both lists start empty, so indexing before assignment throws.
     */
    var colX: List<Float> = emptyList()
    var rowY: List<Float> = emptyList()
}
