/*
 * Shares a PDF from the cache through shareFile and checks the chooser it starts: the send intent
 * inside must carry a FileProvider content URI for the file, and that URI must read back the
 * file's bytes.
 */
package com.ixvolix.cargo.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareFileTest {
    @Test
    fun sharedPdfLeavesThroughChooserWithFileProviderUri() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val pdf = File(app.cacheDir, "documents/BON_S-1.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        shareFile(app, pdf, "application/pdf", "Share BON")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The documents subfolder of the cache appears under the provider authority with the same
        // path.
        assertEquals("content://com.ixvolix.cargo.files/documents/BON_S-1.pdf", uri.toString())
        assertEquals("%PDF-1.4", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
