package net.midevio.kit.desktop

import java.io.File
import java.nio.file.Files

/** Points the user's home (and so [DesktopPaths.home]) at a temp dir before the kit resolves it. */
object TestHome {
    val user: File = Files.createTempDirectory("kit-user").toFile().also {
        System.setProperty("user.home", it.path)
        DesktopPaths.configure("KitTest", "KIT_TEST_DATA")
    }
}
