/*
 * Runs a network client screen: the user enters a host and port, picks TCP, UDP or both, and each
 * chosen client runs on a background executor and reports back into a scrolling on-screen log.
 * connect validates the input and starts TCPClient and UdpClient tasks, giving them the shared
 * handler and a per-protocol message queue. The handler runs on the main thread; message 0x1001
 * swaps the form for the log, and every message's text is appended. sendMessage feeds typed text
 * into the queues, while menu actions stop the executor, close the log, or save it to external
 * storage after a permission check.
 */
package com.renmeria.netcat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.apache.commons.io.FileUtils

class RemoteServerActivity : RevMobActivity() {
    private var serverPath: EditText? = null
    private var serverPort: EditText? = null
    private var messageField: EditText? = null
    private var log: LinearLayout? = null
    private var logBlock: RelativeLayout? = null
    private var connectBlock: LinearLayout? = null
    private var aboutMenuItem: MenuItem? = null
    private var closeMenuItem: MenuItem? = null
    private var stopMenuItem: MenuItem? = null
    private var saveMenuItem: MenuItem? = null
    private var tcpCheck: CheckBox? = null
    private var udpCheck: CheckBox? = null
    private var radioMethod: RadioGroup? = null
    private var serverExecutor: ExecutorService? = null
    private var clientExecutor: ExecutorService? = null
    /**
     * Unbounded queues handed to the clients at construction; sendMessage adds to them from the UI
     * thread, so text typed by the user reaches the running client through them.
     */
    private val tcpMessagesQueue: BlockingQueue<String> = LinkedBlockingQueue<String>()
    private val udpMessagesQueue: BlockingQueue<String> = LinkedBlockingQueue<String>()
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.remote_server_activity)
        serverPath = findViewById<EditText>(R.id.server)
        serverPort = findViewById<EditText>(R.id.port)
        connectBlock = findViewById<LinearLayout>(R.id.connectBlock)
        log = findViewById<LinearLayout>(R.id.log)
        logBlock = findViewById<RelativeLayout>(R.id.logBlock)
        messageField = findViewById<EditText>(R.id.messageField)
        setHeaderTitle(getString(R.string.app_name) + " - " + getString(R.string.remote_server))
    }

    override fun onResume() {
        super.onResume()
        loadBanner()
    }

    /**
     * Last validated host and port, kept after connect so saveLogToFile can build its file name
     * from them.
     */
    private var server: String? = null
    private var port: Int? = null
    /**
     * Collects every empty-field error first so both can show in one toast, then checks the port's
     * number and range, and only then starts the clients.
     */
    fun connect(view: View) {
        val errors = StringBuilder()
        server = serverPath?.text.toString()
        if ("" == server) {
            errors.append("Server path can't be empty!\n")
        }
        val p = serverPort?.text.toString()
        if ("" == p) {
            errors.append("Port can't be empty!\n")
        }
        // Trailing newline is dropped for display; with both fields empty the toast shows two
        // lines.
        val err = errors.toString().trimEnd('\n')
        if ("" != err) {
            Toast.makeText(applicationContext, err, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // toInt throws NumberFormatException for non-digits or values beyond Int; "abc" hits
            // the catch, "70000" hits the upper bound, and either way the field is cleared.
            port = p.toInt()
            if (port!! < 1) {
                Toast.makeText(applicationContext, "Port number too small: " + port + "\n", Toast.LENGTH_LONG).show()
                serverPort?.setText("")
                return
            } else if (port!! > 65535) {
                Toast.makeText(applicationContext, "Port number too large: " + port + "\n", Toast.LENGTH_LONG).show()
                serverPort?.setText("")
                return
            }
        } catch (e: NumberFormatException) {
            Toast.makeText(applicationContext, "Error! Wrong port number", Toast.LENGTH_LONG).show()
            serverPort?.setText("")
            return
        }
        hideKeyboard(this)
        // The check boxes are looked up here rather than in onCreate, so sendMessage, which
        // dereferences them with !!, works only after connect has run once.
        tcpCheck = findViewById<CheckBox>(R.id.tcpPackages)
        udpCheck = findViewById<CheckBox>(R.id.udpPackages)
        radioMethod = findViewById<RadioGroup>(R.id.radioMethod)
        // Each branch sizes the fixed pool to the number of clients so TCP and UDP run at the same
        // time; the random-traffic flag is true only when genRandomTrafficRb is selected. With
        // neither box checked no executor is created and clientExecutor keeps any earlier one.
        if (tcpCheck!!.isChecked && udpCheck!!.isChecked) {
            val tcp = TCPClient(server!!, port!!, handler,
                    radioMethod != null && radioMethod!!.checkedRadioButtonId == R.id.genRandomTrafficRb,
                    tcpMessagesQueue)
            val udp = UdpClient(server!!, port!!, handler,
                    radioMethod != null && radioMethod!!.checkedRadioButtonId == R.id.genRandomTrafficRb,
                    udpMessagesQueue)
            clientExecutor = Executors.newFixedThreadPool(2)
            clientExecutor?.execute(tcp)
            clientExecutor?.execute(udp)
        } else if (tcpCheck!!.isChecked && !udpCheck!!.isChecked) {
            val tcp = TCPClient(server!!, port!!, handler,
                    radioMethod != null && radioMethod!!.checkedRadioButtonId == R.id.genRandomTrafficRb,
                    tcpMessagesQueue)
            clientExecutor = Executors.newFixedThreadPool(1)
            clientExecutor?.execute(tcp)
        } else if (!tcpCheck!!.isChecked && udpCheck!!.isChecked) {
            val udp = UdpClient(server!!, port!!, handler,
                    radioMethod != null && radioMethod!!.checkedRadioButtonId == R.id.genRandomTrafficRb,
                    udpMessagesQueue)
            clientExecutor = Executors.newFixedThreadPool(1)
            clientExecutor?.execute(udp)
        } else {
            Toast.makeText(applicationContext, "Error! Select at least one protocol", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true for every item, including ones not matched below.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.stop -> {
                stopAll()
                showCloseSave()
            }
            R.id.close -> {
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the cached item
                // fields are replaced with freshly inflated items.
                connectBlock?.visibility = View.VISIBLE
                logBlock?.visibility = View.GONE
                invalidateOptionsMenu()
                clearLog()
            }
            R.id.save -> {
                checkPermissionToSaveLogToFile()
            }
        }
        return true
    }

    private fun checkPermissionToSaveLogToFile() {
        // Runtime permission requests exist from API 23; on older versions the manifest grant is
        // enough, so the file is written directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                // The grant arrives later in onRequestPermissionsResult under request code 666, so
                // this path returns without saving.
                ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 666)
                return
            } else {
                saveLogToFile()
            }
        } else {
            saveLogToFile()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults array, as when the request is cancelled, is treated the same
            // as a denial.
            666 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveLogToFile()
            } else {
                Toast.makeText(applicationContext, "Permission to write SD card has been denied by user", Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }

    private fun saveLogToFile() {
        val amount = log!!.childCount
        if (amount > 0) {
            val fileName = "${server?.replace(".", "_")}_${port}_${System.currentTimeMillis()}.log"
            val file = File(Environment.getExternalStorageDirectory(), fileName)
            if (!file.exists()) {
                file.createNewFile()
            }
            val logChilds = ArrayList<TextView>()
            for (i in 0..amount - 1) {
                // Relies on every log child being a TextView, which holds because printToLog is
                // the only code shown adding to it.
                logChilds.add(log?.getChildAt(i) as TextView)
            }
            val stringLines = ArrayList<String>()
            for (c in logChilds) {
                stringLines.add("${c.text}\n")
            }
            for (line in stringLines) {
                // Append mode writes each row after the previous one, one newline-terminated line
                // per log row.
                FileUtils.write(file, line, Charset.defaultCharset(), true)
            }
            val notice = "File: $fileName saved on SD card"
            // The notice is logged after writing, so it is not part of the saved file.
            printToLog(notice)
            Toast.makeText(applicationContext, notice, Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearLog() {
        log?.removeAllViews()
    }

    /**
     * shutdownNow interrupts the client tasks. Nothing happens if connect never created an
     * executor, and the field is not cleared, so a later stop repeats the same shutdown.
     */
    private fun stopAll() {
        if (clientExecutor != null) {
            clientExecutor?.shutdownNow()
            printToLog("Wait, pzl")
            // Wait up to 2 s for the client tasks to finish; the line below tells whether they did.
            clientExecutor?.awaitTermination(2, TimeUnit.SECONDS)
            printToLog("Server disconnect: " + clientExecutor?.isTerminated)
        }
    }

    /**
     * Stops the clients and empties the log before the activity is finished.
     */
    override fun onBackPressed() {
        stopAll()
        clearLog()
        super.onBackPressed()
    }

    /**
     * Shown after a stop: close and save become available and stop is hidden; safe calls cover the
     * menu not yet being created.
     */
    private fun showCloseSave() {
        closeMenuItem?.isVisible = true
        saveMenuItem?.isVisible = true
        saveMenuItem?.isEnabled = true
        stopMenuItem?.isVisible = false
    }

    private fun showStop() {
        stopMenuItem?.isVisible = true
    }

    /**
     * Touches views, so it must run on the main thread; the handler delivers client messages
     * there. The log's parent is cast to ScrollView and scrolled to the bottom so the newest row
     * stays visible.
     */
    private fun printToLog(message: String) {
        val msg = TextView(applicationContext)
        msg.setTextColor(resources.getColor(R.color.buttonStroke))
        msg.text = message
        log?.addView(msg)
        val scroll = log?.parent as ScrollView
        scroll.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Caches the items so showStop and showCloseSave can toggle them later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        aboutMenuItem = menu.findItem(R.id.about)
        closeMenuItem = menu.findItem(R.id.close)
        saveMenuItem = menu.findItem(R.id.save)
        stopMenuItem = menu.findItem(R.id.stop)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * messages posted by the client threads are handled there.
     */
    private val handler: Handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message?): Boolean {
            if (msg != null) {
                // switch from the connect form to the log view
                if (msg.what == 0x1001) {
                    connectBlock?.visibility = View.GONE
                    logBlock?.visibility = View.VISIBLE
                    showStop()
                    findViewById<View>(R.id.sendMessageBlock).visibility = View.VISIBLE
                    // In random-traffic mode the send box stays hidden, since typed messages are
                    // not offered in that mode.
                    if (radioMethod != null && radioMethod!!.checkedRadioButtonId == R.id.genRandomTrafficRb) {
                        findViewById<View>(R.id.sendMessageBlock).visibility = View.GONE
                    }
                }
            }
            // Every message, including 0x1001, must carry a String in obj, which becomes a new log
            // row.
            printToLog(msg?.obj as String)
            return true
        }
    })

    /**
     * Empty text is ignored; otherwise the same text goes into the queue of each checked protocol,
     * then the field is cleared.
     */
    fun sendMessage(view: View) {
        val msg = messageField?.text.toString()
        if ("" != msg) {
            if (tcpCheck!!.isChecked) {
                tcpMessagesQueue.add(msg)
            }
            if (udpCheck!!.isChecked) {
                udpMessagesQueue.add(msg)
            }
            messageField?.setText("")
        }
    }
}
