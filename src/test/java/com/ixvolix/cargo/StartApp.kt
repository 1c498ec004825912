package com.ixvolix.cargo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: Robolectric is the host that runs MainActivity. It starts the
 * stand-in server, does Android's part of a process start (startAndroidProcess), signs in first when -Dstart.user
 * and -Dstart.password name a seeded user, launches the activity, waits until the screen is idle, prints the texts on
 * screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @get:Rule val compose = createEmptyComposeRule()

  @Test
  fun start() {
    StubServer.start()
    startAndroidProcess(ApplicationProvider.getApplicationContext())
    val user = System.getProperty("start.user").orEmpty()
    if (user.isNotBlank()) runBlocking {
      val result = AmbCargoRepository(SessionStore(ApplicationProvider.getApplicationContext()))
        .login(user, System.getProperty("start.password").orEmpty(), "robolectric")
      println("Signed in as $user: ${result.error ?: "ok"}")
    }
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
      // Loads run on background dispatchers: let them land before reading the screen.
      repeat(10) { Thread.sleep(300); compose.waitForIdle() }
      compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        .forEach(::println)
      scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start.png")
      }
    }
  }
}
