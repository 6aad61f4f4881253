/*
 * Runs one TCP session on whichever thread runs it. It hands exchange lambdas over a single
 * Socket, and use closes that socket once the loop returns.
 */
package com.renmeria.netcat

import android.os.Handler
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.BlockingQueue

/**
 * Talks to server:port over TCP, one line per message.
 */
class TCPClient(private val server: String, private val port: Int, private val handler: Handler,
                private val randomTraffic: Boolean, private val messages: BlockingQueue<String>) : Runnable {
    override fun run() {
        val buffer = ByteArray(4096)
        Socket().use { socket ->
            exchange("TCP", "$server:$port", handler, randomTraffic, messages, {
                // The connect timeout is 2 s. The 100 ms read timeout turns each idle receive into
                // a SocketTimeoutException, which exchange treats as no reply.
                socket.connect(InetSocketAddress(server, port), 2000)
                socket.soTimeout = 100
            }, {
                // Each line goes out with a newline appended, encoded in the platform default
                // charset.
                socket.getOutputStream().write("$it\n".toByteArray())
            }) {
                val n = socket.getInputStream().read(buffer)
                // A return of -1 means the peer closed. Otherwise the chunk read, up to 4096
                // bytes, counts as one reply. A long or split reply may therefore appear as
                // several, and trailing whitespace, including the newline, is trimmed.
                if (n < 0) null else String(buffer, 0, n).trimEnd()
            }
        }
    }
}
