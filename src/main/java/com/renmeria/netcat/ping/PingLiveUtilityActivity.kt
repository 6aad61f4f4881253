/*
 * Screen that pings a host without a set count and streams each reply into a scrolling log.
 * startPinging reads and checks the host, delay, timeout and TTL fields, switches to the alternate
 * layout, and starts a Ping run that reports to pingListener. The listener logs each result and,
 * depending on the radio choice stored in pingBehavior, cancels the run on the first success or
 * first failure. onFinished and onError restore the first layout via showDataBlock. onResume must
 * have built listAdapter and recyclerView before startPinging or printLog use them.
 */
package com.renmeria.netcat.ping

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.transition.ChangeBounds
import android.support.transition.TransitionManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast

import com.renmeria.netcat.Loader
import com.renmeria.netcat.LogStringListAdapter
import com.renmeria.netcat.R
import com.renmeria.netcat.RevMobActivity
import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingResult
import com.stealthcopter.networktools.ping.PingStats

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class PingLiveUtilityActivity : RevMobActivity() {
    private val radioGroup: RadioGroup by lazy { findViewById<RadioGroup>(R.id.myRadioGroup) }

    /**
     * Defaults that startPinging also uses when a field is left blank; a field that fails to parse
     * keeps its previous value, but that run is aborted anyway.
     */
    private var timeout: Int = 2000
    private var ttl: Int = 64
    private var delay: Int = 2000

    private val domainEt: EditText by lazy { findViewById<EditText>(R.id.server) }
    private val delayEt: EditText by lazy { findViewById<EditText>(R.id.delay) }
    private val timeoutEt: EditText by lazy { findViewById<EditText>(R.id.timeout) }
    private val ttlEt: EditText by lazy { findViewById<EditText>(R.id.ttl) }

    private val scanLog: LinearLayout by lazy { findViewById<LinearLayout>(R.id.scanLog) }
    private val scanBlock: LinearLayout by lazy { findViewById<LinearLayout>(R.id.scanBlock) }
    private val scanButton: Button by lazy { findViewById<Button>(R.id.scanButton) }
    private var stopMenuItem: MenuItem? = null
    private val pingRoot: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.root) }

    /**
     * Assigned only in startPinging; cancelling it is how every stop path ends the run.
     */
    lateinit var pingBuilder: Ping
    private var domain: String? = null
    private lateinit var listAdapter: LogStringListAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds a radio button id that the listener compares against ping_until_success and
     * ping_until_failed on each result; any other id keeps the run going.
     */
    var pingBehavior = R.id.ping_infinite

    data class LogString(val msg: String)

    /**
     * Called from the ping callbacks, which need not run on the main thread, so all view work is
     * posted with runOnUiThread; it puts back the primary layout and unlocks the controls that
     * startPinging disabled.
     */
    fun showDataBlock() {
        runOnUiThread {
            Loader.hideLoader(this)
            updateConstraints(R.layout.ping_live_utility_activity)
            scanButton.isEnabled = true
            radioGroup.isEnabled = true
            scanButton.setText(R.string.start)
        }
    }

    /**
     * Appends and scrolls to the new last index, e.g. with 3 entries it scrolls to position 2;
     * posting to the UI thread keeps logsList changes on the same thread the adapter reads from.
     */
    fun printLog(msg: String) {
        runOnUiThread {
            logsList.add(LogString(msg))
            listAdapter.notifyDataSetChanged()
            recyclerView.smoothScrollToPosition(recyclerView.adapter!!.itemCount - 1)
        }
    }

    /**
     * Backing list handed to the adapter; it is cleared only when a new run starts, so entries
     * from a finished run stay visible.
     */
    private val logsList: MutableList<LogString> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ping_live_utility_activity)
        setHeaderTitle(getString(R.string.app_name) + " - " + getString(R.string.ping_utility))
    }

    override fun onResume() {
        super.onResume()
        // A new adapter is built on every resume, but over the same logsList, so the log survives
        // a pause and resume.
        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(applicationContext)
            listAdapter = LogStringListAdapter(logsList)
            adapter = listAdapter
        }
        loadBanner()
    }

    override fun onDestroy() {
        // An endless run would otherwise go on pinging after the screen is gone.
        if (::pingBuilder.isInitialized) pingBuilder.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        stopMenuItem = menu.findItem(R.id.stop)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Applies the constraints of the given layout resource to the existing root views; this is how
     * the screen switches between the normal and the alternate arrangement without inflating
     * again.
     */
    private fun updateConstraints(@LayoutRes id: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this, id)
        constraintSet.applyTo(pingRoot)

        val transition = ChangeBounds()
        transition.interpolator = OvershootInterpolator()
        TransitionManager.beginDelayedTransition(pingRoot, transition)
    }

    fun startPinging(view: View) {
        domain = domainEt.text.toString()
        val timeoutStr = timeoutEt.text.toString()
        val delayStr = delayEt.text.toString()
        val ttlStr = ttlEt.text.toString()
        val wrongValues = StringBuilder()

        // A blank field falls back to 2000 ms; text such as "abc" makes toInt throw, which queues
        // a message and clears the field.
        try {
            timeout = if ("" != timeoutStr) timeoutStr.toInt() else 2000
        } catch (e: Exception) {
            wrongValues.appendln("Wrong timeout value")
            timeoutEt.setText("")
        }

        try {
            delay = if ("" != delayStr) delayStr.toInt() else 2000
        } catch (e: Exception) {
            wrongValues.appendln("Wrong delay value")
            delayEt.setText("")
        }

        try {
            ttl = if ("" != ttlStr) ttlStr.toInt() else 64

            // A parsed value above 255 is still stored in ttl, but the queued message makes the
            // method return before pinging.
            if (ttl > 255) {
                wrongValues.appendln("TTL value cannot be greater than 255")
                ttlEt.setText("")
            }
        } catch (e: Exception) {
            wrongValues.appendln("Wrong TTL value")
            ttlEt.setText("")
        }

        if ("" == domain) {
            wrongValues.appendln("Domain/IP can't be empty!")
        }

        // Any collected message aborts the start; appendln ends each message with a newline, which
        // trim removes before the toast.
        if ("" != wrongValues.toString()) {
            Toast.makeText(applicationContext, wrongValues.toString().trim('\n'), Toast.LENGTH_LONG).show()
            return
        }

        // Switches the UI into its running state: loader shown, stop item revealed, log emptied
        // and controls locked until showDataBlock.
        Loader.showLoader(this)
        updateConstraints(R.layout.ping_live_utility_activity_alt)
        stopMenuItem?.isVisible = true
        logsList.clear()
        listAdapter.notifyDataSetChanged()
        scanButton.isEnabled = false
        radioGroup.isEnabled = false
        scanButton.setText(R.string.working)

        hideKeyboard(this)


        // A repeat count of 0 makes the run continue until it is cancelled or fails, so it only
        // ends through one of the cancel calls.
        pingBuilder = Ping.onAddress(domain)
                .setDelayMillis(delay)
                .setTimeOutMillis(timeout)
                .setTimes(0)
                .setTimeToLive(ttl)
                .doPing(pingListener)
        pingBehavior = radioGroup.checkedRadioButtonId
    }

    /**
     * Stopping shows the loader until onFinished reaches showDataBlock; the method returns true
     * for every item, marking it handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (item.itemId == R.id.stop) {
                stopMenuItem?.isVisible = false
                Loader.showLoader(this)
                pingBuilder.cancel()
            }
        }

        return true
    }


    private fun checkIfHostReachable(host: String, port: Int): Boolean {
        val socket = Socket()
        try {
            val socketAddress = InetSocketAddress(host, port)

            // Connect with a 2 s timeout
            socket.connect(socketAddress, 2000)
            return true
        } catch (e: IOException) {
            return false
        }
    }

    // Logs each ping reply and stops pinging according to the selected behaviour
    private val pingListener = object : Ping.PingListener {
        override fun onResult(pingResult: PingResult?) {
            // A reply with text logs only its second line.
            if (pingResult?.fullString != null) {
                printLog(pingResult.fullString?.split("\n")!![1])
                if (pingBehavior == R.id.ping_until_success) {
                    printLog("Ping succeed! Stopping")
                    pingBuilder.cancel()
                }
            } else if (!pingResult?.isReachable!!) {
                printLog("Host ${pingResult.ia} is unreachable (or ICMP is disabled)")
                if (pingBehavior == R.id.ping_until_failed) {
                    printLog("Ping failed! Stopping")
                    pingBuilder.cancel()
                }
            }
            // The loader shown by startPinging is hidden as soon as the first result arrives.
            if (Loader.isVisible()) {
                runOnUiThread {
                    Loader.hideLoader(this@PingLiveUtilityActivity)
                }
            }
        }

        // Called once the run ends, which includes after a cancel.
        override fun onFinished(stats: PingStats?) {
            printLog(getString(R.string.stopped))
            showDataBlock()
        }

        override fun onError(e: Exception?) {
            printLog("" + e?.localizedMessage)
            showDataBlock()
        }

    }
}
