package com.renmeria.netcat.ping

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.renmeria.netcat.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PingLiveUtilityActivityTest {
    /**
     * The controller is kept so that a test can drive the lifecycle.
     */
    private val controller = Robolectric.buildActivity(PingLiveUtilityActivity::class.java).setup()
    private val activity = controller.get()
    private val scanButton = activity.findViewById<Button>(R.id.scanButton)

    @After
    fun tearDown() {
        // Cancels any ping left running. runCatching keeps tearDown from failing when there is
        // nothing to cancel.
        runCatching { activity.pingBuilder.cancel() }
    }

    /**
     * Builds and binds a holder for every item, so all entries are listed whether or not the
     * RecyclerView laid them out.
     */
    private fun log() = activity.findViewById<RecyclerView>(R.id.my_recycler_view).let { list ->
        val adapter = list.adapter!!
        (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, it)
            (holder.itemView as TextView).text.toString()
        }
    }

    /**
     * Same polling as the remote server test, but with a 10 s limit.
     */
    private fun waitFor(what: String, done: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done(log()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("$what not in ${log()}", done(log()))
    }

    /**
     * Empty fields leave the activity's own defaults in place. behaviour selects the run-mode
     * radio button.
     */
    private fun ping(server: String, ttl: String = "", timeout: String = "", delay: String = "", behaviour: Int = R.id.ping_infinite) {
        activity.findViewById<EditText>(R.id.server).setText(server)
        activity.findViewById<EditText>(R.id.ttl).setText(ttl)
        activity.findViewById<EditText>(R.id.timeout).setText(timeout)
        activity.findViewById<EditText>(R.id.delay).setText(delay)
        activity.findViewById<RadioButton>(behaviour).isChecked = true
        scanButton.performClick()
    }

    /**
     * After a run, Start must be enabled again, the form shown and the loader dialog closed.
     */
    private fun assertEndsIdle(what: String, done: (List<String>) -> Boolean) {
        waitFor(what) { done(it) && scanButton.isEnabled }
        assertEquals("Start", scanButton.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scanBlock).visibility)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fieldChecksReportEveryWrongValue() {
        // One toast reports every bad field in this order. 99999999999 does not fit an Int, so it
        // gets a parse message. 300 parses but is above 255, so it gets the range message and the
        // TTL field is cleared.
        ping("", ttl = "300", timeout = "99999999999", delay = "99999999999")
        assertEquals("Wrong timeout value\nWrong delay value\nTTL value cannot be greater than 255\nDomain/IP can't be empty!",
                ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<EditText>(R.id.ttl).text.toString())
        ping("127.0.0.1", ttl = "99999999999")
        assertEquals("Wrong TTL value", ShadowToast.getTextOfLatestToast())
        // No run started, so the log stays empty and Start stays enabled.
        assertTrue(log().isEmpty() && scanButton.isEnabled)
    }

    @Test
    fun pingsLiveUntilStopped() {
        assertEquals("Net Console - Ping utility", activity.supportActionBar!!.title)
        ping("127.0.0.1")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // While a run is active, the loader shows, Start becomes a disabled Working… button and
        // the form hides. The first reply closes the dialog.
        assertTrue(!scanButton.isEnabled && "Working…" == scanButton.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scanBlock).visibility)
        waitFor("a reply") { log -> log.any { it.startsWith("64 bytes from 127.0.0.1: icmp_seq=1 ttl=64") } }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        activity.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.stop))
        assertEndsIdle("Stopped") { "Stopped" in it }
    }

    @Test
    fun leavingEndsTheRun() {
        ping("127.0.0.1")
        // Leaving the activity must stop the run with no menu action.
        controller.pause().stop().destroy()
        waitFor("Stopped") { "Stopped" in it }
    }

    @Test
    fun behavioursStopOnTheirCondition() {
        ping("127.0.0.1", behaviour = R.id.ping_until_success)
        assertEndsIdle("Stopped") { "Stopped" in it }
        // Until-success stops after the first good reply.
        assertEquals(listOf("Ping succeed! Stopping", "Stopped"), log().takeLast(2))
        ping("127.0.0.1", ttl = "0", delay = "10", behaviour = R.id.ping_until_failed)
        assertEndsIdle("Stopped") { "Stopped" in it }
        // With TTL 0 the ping fails at once. A new run clears the log, so exactly these three
        // lines remain.
        assertEquals(listOf("Host /127.0.0.1 is unreachable (or ICMP is disabled)", "Ping failed! Stopping", "Stopped"), log())
    }

    @Test
    fun unknownHostLogsTheErrorAndEndsTheRun() {
        ping("no-such-host.invalid")
        // The .invalid name never resolves. The error line starts with the host, and the screen
        // still ends idle.
        assertEndsIdle("the error") { log -> log.any { it.startsWith("no-such-host.invalid") } }
    }
}
