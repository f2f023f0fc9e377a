// Stands in for a device's launcher: starts MainActivity under Robolectric, the app's host here,
// with the stand-in servers running, prints the text on its screen and saves a screenshot under
// target/screenshots/. The README's start command runs it; it is not a test.
package ru.minolia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.minolia.app.BuildConfig
import ru.minolia.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MinoLiaLauncher {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        // A TV build is shown on a landscape television screen.
        if (BuildConfig.LIM_TV_BUILD) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi")
        LimServerStandIn().start().use {
            OtaStandInServer().start().use {
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // The stores load on worker threads; the screen settles once their results are posted.
                repeat(20) {
                    Thread.sleep(100)
                    ShadowLooper.idleMainLooper()
                }
                val screen = activity.window.decorView
                println(texts(screen).joinToString("\n", "--- On the screen ---\n", "\n---"))
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                val file = File("target/screenshots/${if (BuildConfig.LIM_TV_BUILD) "tv" else "phone"}-home.png")
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + node.children.flatMap { texts(it) }
}
