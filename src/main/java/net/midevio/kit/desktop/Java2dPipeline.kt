package net.midevio.kit.desktop

import java.awt.GraphicsEnvironment

/**
 * Chooses the desktop JVM's Java2D backend.
 *
 * This is macOS-only: on `isMac`, Metal is switched off and OpenGL on
 * (`sun.java2d.metal=false`, `sun.java2d.opengl=true`) unless the developer
 * opted into Metal with `SEQ1_JAVA2D=metal` or already set either property.
 * On other OSes it configures nothing. Call before any Java2D use
 * (first in each GUI main).
 */
object Java2dPipeline {
    fun configure(env: (String) -> String? = { System.getenv(it) }) {
        // On other OSes this returns before the environment is read.
        if (!DesktopPaths.isMac) return
        // Only the exact value "metal" keeps the JVM default. Any other value, or none, switches
        // to OpenGL.
        if (env("SEQ1_JAVA2D") != "metal") {
            // Only set when no pipeline property was given, so an explicit
            // `sun.java2d.metal`/`sun.java2d.opengl` setting is honored.
            if (System.getProperty("sun.java2d.metal") == null &&
                System.getProperty("sun.java2d.opengl") == null
            ) {
                // These properties must be set before Java2D initializes; setting them later has
                // no effect.
                System.setProperty("sun.java2d.metal", "false")
                System.setProperty("sun.java2d.opengl", "true")
            }
        }
    }

    /**
     * The pipeline the JVM's default GraphicsConfiguration reports:
     * `opengl` (CGL), `metal` (MTL), the configuration's class name otherwise,
     * or `headless` when it cannot be queried.
     */
    fun pipeline(): String = try {
        // In a headless environment this throws, and the catch turns that into "headless".
        val name = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice.defaultConfiguration.javaClass.simpleName
        when {
            // This matches on the class-name prefix, e.g. "CGLGraphicsConfig" gives "opengl".
            name.startsWith("CGL") -> "opengl"
            name.startsWith("MTL") -> "metal"
            else -> name
        }
    } catch (t: Throwable) {
        "headless"
    }
}
