/*
 * Runs one UDP session through exchange over a DatagramSocket, which use closes when the loop
 * returns.
 */
package com.renmeria.netcat

import android.os.Handler
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.BlockingQueue

/**
 * Talks to server:port over UDP, one datagram per message.
 */
class UdpClient(private val server: String, private val port: Int, private val handler: Handler,
                private val randomTraffic: Boolean, private val messages: BlockingQueue<String>) : Runnable {
    override fun run() {
        // 65507 bytes is the largest UDP payload over IPv4, so a reply is never cut short.
        val buffer = ByteArray(65507)
        DatagramSocket().use { socket ->
            exchange("UDP", "$server:$port", handler, randomTraffic, messages, {
                // connect sends no packets and only fixes the peer. After it, sends need no
                // address and datagrams from other hosts are not received.
                socket.connect(InetSocketAddress(server, port))
                socket.soTimeout = 100
            }, {
                val data = it.toByteArray()
                // No newline is added, unlike TCP. Each datagram is exactly one line.
                socket.send(DatagramPacket(data, data.size))
            }) {
                // A fresh packet is made for each receive because receive shrinks a packet's
                // length to the datagram it got.
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // Not trimmed, so the reply shows exactly as it arrived.
                String(packet.data, 0, packet.length)
            }
        }
    }
}
