// Stand-in for the networktools ping library: each reply is one run of the system ping program.
package com.stealthcopter.networktools

import com.stealthcopter.networktools.ping.PingResult
import com.stealthcopter.networktools.ping.PingStats
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class Ping private constructor(private val address: String?) {
    interface PingListener {
        fun onResult(pingResult: PingResult?)
        fun onFinished(stats: PingStats?)
        fun onError(e: Exception?)
    }

    private var delayMillis = 1000
    private var timeOutMillis = 1000
    private var times = 0
    private var ttl = 64
    private val cancelled = CountDownLatch(1)

    fun setDelayMillis(delay: Int): Ping = apply { delayMillis = delay }

    fun setTimeOutMillis(timeout: Int): Ping = apply { timeOutMillis = timeout }

    fun setTimes(count: Int): Ping = apply { times = count }

    fun setTimeToLive(timeToLive: Int): Ping = apply { ttl = timeToLive }

    /** Pings on its own thread until cancelled or until times pings are done (0: no limit). */
    fun doPing(listener: PingListener): Ping = apply {
        thread {
            try {
                val ia = InetAddress.getByName(address)
                var count = 0
                while (cancelled.count > 0 && (times == 0 || count++ < times)) {
                    val process = ProcessBuilder("ping", "-c", "1", "-W", "${maxOf(1, timeOutMillis / 1000)}",
                            "-t", "$ttl", ia.hostAddress).redirectErrorStream(true).start()
                    val output = process.inputStream.bufferedReader().readText()
                    val reachable = process.waitFor() == 0
                    listener.onResult(PingResult(ia, reachable, if (reachable) output else null))
                    cancelled.await(delayMillis.toLong(), TimeUnit.MILLISECONDS)
                }
                // This always passes an empty PingStats, while the library fills in the run's
                // counts and times.
                listener.onFinished(PingStats())
            } catch (e: Exception) {
                listener.onError(e)
            }
        }
    }

    fun cancel() {
        cancelled.countDown()
    }

    companion object {
        fun onAddress(address: String?): Ping = Ping(address)
    }
}
