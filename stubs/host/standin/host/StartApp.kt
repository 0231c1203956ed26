// The start command (README): the stand-in server, the setting that points the app at it, the launcher
// activity from the manifest under Robolectric, the first screen after the splash saved as a screenshot.
package standin.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start()
        System.setProperty("standin.server", server.url)
        try {
            val splash = Host.launch()
            println("started ${splash.javaClass.simpleName}")
            val first = Host.next()
            Host.run(500)
            val file = Host.screenshot(first, File(System.getProperty("screenshot", "target/start-screen.png")))
            println("first screen ${first.javaClass.simpleName}, screenshot: ${file.absolutePath}")
        } finally {
            System.clearProperty("standin.server")
            server.stop()
        }
    }
}
