/*
 * Checks the update overlay and AppUpdateManager against the stub server's update channel. An
 * offered update is downloaded into the cache and handed to the package installer through a
 * FileProvider URI. A download of the wrong size is refused, and an error from the server surfaces
 * as an exception message.
 */
package com.ixvolix.cargo.update

import android.app.Application
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  @get:Rule val compose = createComposeRule()
  private val app: Application = ApplicationProvider.getApplicationContext()
  /**
   * A getter, since the cache directory differs from test to test.
   */
  private val apk get() = File(app.cacheDir, "app-updates/amb2.apk")

  // FileProvider keeps each authority's roots for the process; every Robolectric test has another cacheDir.
  @Before @After fun forgetFileProviderRoots() =
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }

  @Before fun offerUpdate() {
    StubServer.start().reset()
    StubServer.state.update.available = true
    // Download state that AppUpdateManager keeps outside any instance is cleared, so one test's
    // download does not carry into the next.
    AppUpdateManager.resetDownloadState()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // Robolectric reads no signing certificates from an APK, so it is told what the file declares.
    shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName })
  }

  private fun offer() {
    compose.setContent { AppUpdateOverlay() }
    waitFor("Download and install")
    compose.onNodeWithText("Download and install").performClick()
  }

  private fun waitFor(text: String) =
    compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

  @Test fun offeredUpdateDownloadsAndOpensTheInstallerOnItsFile() {
    offer()
    waitFor("Install update")
    compose.onNodeWithText("Install update").performClick()
    val file = apk
    // The whole served file must have been written.
    assertEquals(StubServer.state.update.bytes.size.toLong(), file.length())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(FileProvider.getUriForFile(app, "com.ixvolix.cargo.files", file), intent.data)
    assertEquals("application/vnd.android.package-archive", intent.type)
  }

  @Test fun aFileOfAnotherSizeIsRefused() {
    // With a size of 12 set on the stub's update, the download is refused as incomplete.
    StubServer.state.update.size = 12
    offer()
    waitFor(app.getString(com.ixvolix.cargo.R.string.apk_incomplete))
  }

  @Test fun okFalseGivesTheServersError() {
    StubServer.state.update.error = "Update channel paused"
    // runCatching around runBlocking captures the exception that checkForUpdate throws, so its
    // message can be compared.
    val error = runCatching { runBlocking { AppUpdateManager(app).checkForUpdate() } }.exceptionOrNull()
    assertEquals("Update channel paused", error?.message)
  }
}
