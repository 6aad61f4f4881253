/*
 * Runs one client session on the caller's thread and reports every step to the handler as text:
 * 0x1001 carries the connect outcome and 0 carries each sent, received or closing line. The caller
 * supplies three lambdas over its own socket. Each pass of the loop sends at most one line and
 * then makes one receive attempt, so replies are read only between sends. The loop's pace comes
 * from the 500 ms sleep or the 100 ms poll, plus the read timeout the caller sets.
 */
package com.renmeria.netcat

import android.os.Handler
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Shared by both clients: connects (message 0x1001 tells how), then sends typed or, in random-traffic
 * mode, generated lines and logs each reply until interrupted. receive returns null once closed.
 */
internal fun exchange(protocol: String, target: String, handler: Handler, randomTraffic: Boolean,
                      messages: BlockingQueue<String>, connect: () -> Unit, send: (String) -> Unit,
                      receive: () -> String?) {
    try {
        connect()
    } catch (e: IOException) {
        handler.obtainMessage(0x1001, "$protocol: can't connect to $target: ${e.message}").sendToTarget()
        return
    }
    handler.obtainMessage(0x1001, "$protocol: connected to $target").sendToTarget()
    // An interrupt during sleep or poll leaves without logging anything, and interrupting the
    // thread is the only way out besides the peer closing. Any other IOException from send or
    // receive ends the session with a single error line.
    try {
        while (true) {
            val line = if (randomTraffic) {
                Thread.sleep(500)
                UUID.randomUUID().toString()
            } else {
                // poll rather than take, so the loop goes on reading replies while the user types
                // nothing.
                messages.poll(100, TimeUnit.MILLISECONDS)
            }
            if (line != null) {
                send(line)
                handler.obtainMessage(0, "$protocol >> $line").sendToTarget()
            }
            // A read timeout becomes "", so a silent peer just costs another pass. Only null,
            // which means end of stream, ends the loop.
            val reply = try {
                receive()
            } catch (e: SocketTimeoutException) {
                ""
            }
            if (reply == null) {
                handler.obtainMessage(0, "$protocol: server closed the connection").sendToTarget()
                return
            } else if ("" != reply) {
                handler.obtainMessage(0, "$protocol << $reply").sendToTarget()
            }
        }
    } catch (e: InterruptedException) {
    } catch (e: IOException) {
        handler.obtainMessage(0, "$protocol error: ${e.message}").sendToTarget()
    }
}
