/*
 * Exercises the core data layer without UI: login and permission storage, the repository's GET
 * cache and how a write invalidates it, and FastReceivingOutbox jobs run through WorkManager.
 * StubServer is reset before each test. Its state is read live, so the assertions check what the
 * server actually holds after each job.
 */
package com.ixvolix.cargo.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cargostub.StubServer
import com.ixvolix.cargo.startAndroidProcess
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

// Core jobs against the stand-in server, through SessionStore and AmbCargoRepository as the app builds them.
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(context)
    private val repo = AmbCargoRepository(session)
    /**
     * A getter, so every read sees the current StubServer.state instead of one captured when the
     * test object was built.
     */
    private val state get() = StubServer.state

    @Before fun server() { StubServer.start(); StubServer.reset() }

    @Test fun loginStoresUserAndTokenAndAWrongPasswordGivesTheServersError() = runBlocking {
        val refused = repo.login("receiver", "wrong-password", "robolectric")
        assertEquals(401, refused.status)
        assertEquals("Invalid username or password", refused.error)
        // A refused login must report the server's status and message and leave no user saved.
        assertNull(session.user)
        val user = repo.login("receiver", "receive123", "robolectric").value!!
        assertEquals(user, session.user)
        // The receiver's permissions, stored at login, include items.add.
        assertTrue(session.can("items.add"))
        assertFalse(session.token.isNullOrBlank())
        assertEquals(user, repo.me().value)
    }

    @Test fun aWriteDropsTheCachedGetItAffects() = runBlocking {
        repo.login("admin", "admin123", "robolectric")
        val listed = repo.customers().value!!
        state.customers.values.first().fullName = "Renamed on the server"
        // A change made directly on the server is not seen, because the second customers() call is
        // served from the cache.
        assertEquals(listed, repo.customers().value)
        // createCustomer writes to customers, so the next customers() refetches and sees both the
        // new customer and the earlier rename.
        assertTrue(repo.createCustomer("Ana Lukusa", "+243 810 000 777", "", "", "Kinshasa", "DRC Congo", "fr").isSuccess)
        val names = repo.customers().value!!.map { it.fullName }
        assertTrue("Ana Lukusa" in names && "Renamed on the server" in names)
    }

    @Test fun theOutboxUploadsAReceivingOnceAndStopsOnAClientError() = runBlocking {
        repo.login("receiver", "receive123", "robolectric")
        // The outbox needs a connected network and WorkManager before its work can run.
        startAndroidProcess(context)
        val photos = (1..2).map { File(context.cacheDir, "box$it.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, it.toByte())) } }
        val before = counts()
        // stage saves the job on the device, and schedule enqueues the work that uploads it.
        val job = FastReceivingOutbox.stage(context, session, "Paul Kabongo", "+243 811 222 333", "Two cartons", "general", 1, 0.4, 0, false, photos)
        FastReceivingOutbox.schedule(context, job.id)
        val done = awaitStatus(job.id, "completed")
        // A completed job holds the ids the server created: one customer, and one item with both
        // photos under that shipment.
        assertEquals("Paul Kabongo", state.customers[done.customerId]!!.fullName)
        assertEquals(2, state.items.values.single { it.shipmentId == done.shipmentId }.photos.size)
        // As if the device stopped before saving the ids: the same job runs again from the start.
        FastReceivingOutbox.update(context, job.id) { it.copy(status = "queued", customerId = 0, shipmentId = 0) }
        // The rerun must reuse the records made the first time: the shipment id stays the same,
        // and every count grows by exactly one over the two runs.
        FastReceivingOutbox.retry(context, job.id)
        assertEquals(done.shipmentId, awaitStatus(job.id, "completed").shipmentId)
        assertEquals(before.map { it + 1 }, counts())

        // This job differs in its null and 9999 arguments. The server refuses it with "Customer
        // not found", and the job stops at needs_attention instead of completing.
        val orphan = FastReceivingOutbox.stage(context, session, "Lina Mbuyi", "+243 899 000 111", "Crate", "general", 1, null, 9999, false, photos)
        FastReceivingOutbox.schedule(context, orphan.id)
        assertEquals("Customer not found", awaitStatus(orphan.id, "needs_attention").error)
    }

    private fun counts() = listOf(state.customers.size, state.shipments.size, state.items.size)

    /**
     * Polls up to 120 times, 250 ms apart (about 30 s), idling the main looper each time so queued
     * main-thread work runs. It returns the job once its status matches, otherwise it fails and
     * shows the job's last state.
     */
    private fun awaitStatus(id: String, status: String): QueuedReceiving {
        repeat(120) {
            ShadowLooper.idleMainLooper()
            FastReceivingOutbox.get(context, id)?.takeIf { it.status == status }?.let { return it }
            Thread.sleep(250)
        }
        error("job $id is ${FastReceivingOutbox.get(context, id)}")
    }
}
