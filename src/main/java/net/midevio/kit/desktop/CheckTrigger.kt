package net.midevio.kit.desktop

import java.io.File

/**
 * A filesystem-trigger contract to fire an on-demand update check: when [consume]
 * returns true, the caller runs an immediate check. Consume-once so a single touch
 * triggers a single check.
 */
object CheckTrigger {
    /** The trigger file's name. */
    const val FILE = "check-now"

    /**
     * If `<home>/check-now` exists, delete it and return true.
     * A delete that fails returns false.
     */
    fun consume(home: File): Boolean {
        val f = File(home, FILE)
        // Only a successful delete returns true, so a file that cannot be removed never fires a
        // check.
        return f.exists() && f.delete()
    }
}
