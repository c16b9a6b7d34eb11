package net.midevio.kit.desktop

/** Compares dotted version strings numerically; non-numeric parts count as -1, missing ones as 0. */
object Versions {
    fun compare(a: String, b: String): Int {
        // Both '.' and '-' split, so "1.2-beta" becomes [1, 2, -1].
        val pa = a.split('.', '-').map { it.toIntOrNull() ?: -1 }
        val pb = b.split('.', '-').map { it.toIntOrNull() ?: -1 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Missing parts count as 0, so "1.2" equals "1.2.0" and ranks above "1.2-beta", since
            // 0 > -1.
            val c = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** True for a real release stamp: a CI build height or a dated stamp. */
    fun isRelease(v: String): Boolean = HEIGHT.matches(v) || DATED.matches(v)

    private val HEIGHT = Regex("[1-9]\\d{5,}")              // CI build height: >= 100000
    private val DATED  = Regex("\\d{4}\\.\\d{2}\\.\\d{2}\\.\\d{4}")  // yyyy.MM.dd.HHmm
}
