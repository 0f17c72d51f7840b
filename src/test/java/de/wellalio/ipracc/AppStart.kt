package de.wellalio.ipracc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, where Robolectric is the host that starts it (README: `mvn -B test -Dtest=AppStart`,
 * not part of `mvn -B test`). It does the host's part: the core stand-in as nativeLibraryDir, the server stand-in on the
 * cfg's serverport, MainActivity launched through IPrAccApp, service starts handed on to ClientService. Then it prints
 * what the screen shows and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = StandIns.app()
        val server = StandIns.server(5050)
        try {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            while (shadowOf(app).peekNextStartedService() != null) StandIns.service()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("Bildschirm:\n  " + StandIns.texts(screen).joinToString("\n  "))
            val root = screen.window.decorView
            val png = File("target/screen.png")
            runCatching {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onSuccess { println("Bild: $png") }.onFailure { println("kein Bild: $it") }
        } finally {
            StandIns.reset(app)
            server.destroy()
        }
    }
}
