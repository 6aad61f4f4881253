/*
 * Drives RemoteServerActivity under Robolectric against echo servers that the test starts itself
 * on loopback. The TCP server returns one accepted connection's bytes, and the UDP server returns
 * each datagram to its sender. Tests fill the form, click views and menu items, then poll the
 * on-screen log while idling the main looper so the handler's messages land. Client threads run
 * for real, so every wait is capped at 5 s, and tearDown stops the clients before closing the
 * servers.
 */
package com.renmeria.netcat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.renmeria.netcat.ping.PingLiveUtilityActivity
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemoteServerActivityTest {
    /**
     * JUnit builds a new instance for each test method, so the activity, servers and port are all
     * per test.
     */
    private val activity = Robolectric.buildActivity(RemoteServerActivity::class.java).setup().get()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Port 0 lets the system pick a free port. The 5 s timeout keeps accept from blocking its
     * thread forever.
     */
    private val tcpServer = ServerSocket(0, 5, loopback).apply { soTimeout = 5000 }
    private val port = tcpServer.localPort
    private val connected = "TCP: connected to 127.0.0.1:$port"
    /**
     * Binds the UDP echo to the same number, so one port entry reaches both protocols.
     */
    private val udpServer = DatagramSocket(port, loopback).apply { soTimeout = 5000 }

    init {
        thread(isDaemon = true) {
            runCatching {
                // Echoes a single connection until the client closes it. runCatching swallows the
                // accept timeout and the close done by tearDown.
                tcpServer.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream()) }
            }
        }
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val p = DatagramPacket(ByteArray(1024), 1024)
                    udpServer.receive(p)
                    // The received packet keeps the sender's address and port, so sending it back
                    // answers that sender. Datagrams over 1024 bytes come back cut.
                    udpServer.send(p)
                }
            }
        }
    }

    @After
    fun tearDown() {
        // Stops any running clients first, so their threads leave before the servers close under
        // them.
        activity.onOptionsItemSelected(menuItem(R.id.stop))
        tcpServer.close()
        udpServer.close()
    }

    private fun menuItem(id: Int) = shadowOf(activity).optionsMenu.findItem(id)

    /**
     * Returns the log's TextView texts in screen order.
     */
    private fun log() = activity.findViewById<LinearLayout>(R.id.log).let { log ->
        (0 until log.childCount).map { (log.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Polls for up to 5 s and idles the main looper each round, so messages posted by client
     * threads reach the views. By default done is an exact match on line. With a custom done, line
     * only labels the failure.
     */
    private fun waitForLog(line: String, done: (List<String>) -> Boolean = { line in it }) {
        val end = System.currentTimeMillis() + 5000
        while (!done(log()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("$line not in ${log()}", done(log()))
    }

    /**
     * port is Any, so a test can pass an Int, an empty string, or a number too big for Int.
     */
    private fun connect(server: String = "127.0.0.1", port: Any = this.port, tcp: Boolean = true, udp: Boolean = false) {
        activity.findViewById<EditText>(R.id.server).setText(server)
        activity.findViewById<EditText>(R.id.port).setText(port.toString())
        activity.findViewById<CheckBox>(R.id.tcpPackages).isChecked = tcp
        activity.findViewById<CheckBox>(R.id.udpPackages).isChecked = udp
        activity.findViewById<View>(R.id.connectButton).performClick()
    }

    private fun send(line: String) {
        activity.findViewById<EditText>(R.id.messageField).setText(line)
        activity.findViewById<View>(R.id.sendButton).performClick()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startsFromTheLauncherWithItsHeader() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName)
        val names = activity.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
        // Both activities must be launcher entries. The lists are sorted so manifest order does
        // not matter.
        assertEquals(listOf(RemoteServerActivity::class.java.name, PingLiveUtilityActivity::class.java.name).sorted(), names.sorted())
        assertEquals("Net Console - Remote server", activity.supportActionBar!!.title)
    }

    @Test
    fun connectFormChecksEachField() {
        // Each case shows one toast. The empty form lists both field errors joined by a newline. 0
        // and 65536 fall just outside the valid range. 99999999999 does not fit an Int, so it gets
        // the parse error instead of a range message.
        val checks = listOf(
                Triple("", "", "Server path can't be empty!\nPort can't be empty!"),
                Triple("127.0.0.1", 0, "Port number too small: 0\n"),
                Triple("127.0.0.1", 65536, "Port number too large: 65536\n"),
                Triple("127.0.0.1", "99999999999", "Error! Wrong port number"))
        for ((server, port, toast) in checks) {
            connect(server, port)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Valid fields with no protocol ticked are refused, and the form stays on screen.
        connect(tcp = false)
        assertEquals("Error! Select at least one protocol", ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.connectBlock))
    }

    @Test
    fun tcpSendsTypedLinesAndLogsReplies() {
        connect()
        waitForLog(connected)
        // Once connected, the log and send blocks are shown and the form is hidden.
        assertTrue(visible(R.id.logBlock) && visible(R.id.sendMessageBlock) && !visible(R.id.connectBlock))
        send("hello")
        waitForLog("TCP << hello")
    }

    @Test
    fun refusedTcpConnectionIsLogged() {
        // Closing the listener first makes connect fail. The OS message follows the target in the
        // log line.
        tcpServer.close()
        connect()
        waitForLog("TCP: can't connect to 127.0.0.1:$port: Connection refused")
    }

    @Test
    fun udpSendsTypedLinesAndLogsReplies() {
        connect(tcp = false, udp = true)
        send("hello")
        // The echoed line alone proves the UDP round trip.
        waitForLog("UDP << hello")
    }

    @Test
    fun tcpAndUdpTogetherBothGetEachLine() {
        // Both clients run at once, and a single send reaches each of them.
        connect(udp = true)
        send("both")
        waitForLog("TCP << both")
        waitForLog("UDP << both")
    }

    @Test
    fun randomTrafficSendsByItself() {
        activity.findViewById<RadioButton>(R.id.genRandomTrafficRb).isChecked = true
        connect()
        waitForLog(connected)
        // Random mode hides the send block. The test waits for any reply, then checks that the
        // first generated line sent comes back.
        assertFalse(visible(R.id.sendMessageBlock))
        waitForLog("a reply") { log -> log.any { it.startsWith("TCP << ") } }
        val sent = log().first { it.startsWith("TCP >> ") }.removePrefix("TCP >> ")
        waitForLog("TCP << $sent")
    }

    @Test
    fun stopEndsClientsThenSaveAndClose() {
        connect()
        send("kept")
        waitForLog("TCP << kept")
        activity.onOptionsItemSelected(menuItem(R.id.stop))
        // Stop logs these two lines right away, so no wait is needed. It also swaps the stop item
        // for save and close.
        assertEquals(listOf("Wait, pzl", "Server disconnect: true"), log().takeLast(2))
        assertTrue(menuItem(R.id.close).isVisible && menuItem(R.id.save).isVisible && !menuItem(R.id.stop).isVisible)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val lines = log()
        activity.onOptionsItemSelected(menuItem(R.id.save))
        val name = Regex("File: (.*) saved on SD card").find(ShadowToast.getTextOfLatestToast())!!.groupValues[1]
        assertTrue(name.startsWith("127_0_0_1_${port}_") && name.endsWith(".log"))
        assertEquals(lines, File(Environment.getExternalStorageDirectory(), name).readLines())

        activity.onOptionsItemSelected(menuItem(R.id.close))
        // Close clears the log and brings back the form.
        assertTrue(visible(R.id.connectBlock) && !visible(R.id.logBlock) && log().isEmpty())
    }

    @Test
    fun saveWithoutPermissionAsksAndToastsWhenDenied() {
        connect()
        waitForLog(connected)
        activity.onOptionsItemSelected(menuItem(R.id.stop))
        activity.onOptionsItemSelected(menuItem(R.id.save))
        val request = shadowOf(activity).lastRequestedPermission
        // Without the permission, save asks for it with request code 666. A denial answered with
        // that code produces the toast.
        assertEquals(666, request.requestCode)
        activity.onRequestPermissionsResult(666, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission to write SD card has been denied by user", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backKeyStopsAndClears() {
        connect()
        waitForLog(connected)
        activity.onBackPressed()
        // Back stops the session, clears the log and finishes the activity.
        assertTrue(log().isEmpty() && activity.isFinishing)
    }
}
