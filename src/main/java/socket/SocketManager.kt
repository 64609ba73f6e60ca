/*
 * Holds one shared socket.io client. connect replaces it, then authenticate and socket() use it
 * until disconnect clears it.
 */
package socket

import io.socket.client.IO
import io.socket.client.Socket
import util.AppConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The one socket.io connection to the backend. */
object SocketManager {
    private var socket: Socket? = null

    /** Returns once the socket is connected, or after five seconds without it. */
    fun connect() {
        val connected = CountDownLatch(1)
        val newSocket = IO.socket(AppConfig().socketUrl)
        newSocket.once(Socket.EVENT_CONNECT) { connected.countDown() }
        socket = newSocket
        newSocket.connect()
        // The result of await is ignored, so after 5 seconds connect returns even while the socket
        // is still connecting.
        connected.await(5, TimeUnit.SECONDS)
    }

    fun authenticate() {
        socket().emit("authenticate")
    }

    /**
     * Throws before connect and after disconnect.
     */
    fun socket(): Socket = socket!!

    fun disconnect() {
        socket?.disconnect()
        socket = null
    }
}
