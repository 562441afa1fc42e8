package com.intellij.platform.frontend.split.connection.link

import com.intellij.platform.frontend.split.link.LinkConnectionHandling
import com.intellij.platform.frontend.split.link.LinkConnectionLoop

import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.runInterruptible

/**
 * Keeps one TCP connection to the link URL: the user name goes first, then the connection is held
 * until either side ends it.
 */
internal class LinkConnectionLoopImpl(
  private val userName: String,
  private val handling: LinkConnectionHandling,
) : LinkConnectionLoop {
  /**
   * Null means no target: the loop waits here until a URL is set.
   */
  private val url = MutableStateFlow<URI?>(null)

  /**
   * Closed from newConnection and requestDisconnect, which run outside the loop's thread.
   */
  @Volatile
  private var channel: SocketChannel? = null

  override suspend fun runConnectionTrackerLoop(scope: CoroutineScope) {
    var isInitialConnection = true
    while (true) {
      // Read again on every attempt, so a changed or cleared URL takes effect at the next connect.
      val target = url.filterNotNull().first()
      val connected = try {
        // runInterruptible lets cancellation interrupt the blocking connect instead of waiting for
        // it.
        runInterruptible(Dispatchers.IO) { SocketChannel.open(InetSocketAddress(target.host, target.port)) }
      } catch (e: IOException) {
        // On cancellation this rethrows, so a cancelled loop reports no failure.
        currentCoroutineContext().ensureActive()
        handling.handleConnectionFailure(e, isInitialConnection)
        // Retries with no pause; any delay between attempts is up to the handler.
        continue
      }
      // Failures count as initial only until the first successful connect.
      isInitialConnection = false
      channel = connected
      try {
        runInterruptible(Dispatchers.IO) {
          // The user name and a newline are the only bytes ever sent.
          connected.write(ByteBuffer.wrap("$userName\n".toByteArray()))
          // Nothing is expected from the endpoint; the read only tells when the connection ends.
          while (connected.read(ByteBuffer.allocate(256)) >= 0) {
          }
        }
      } catch (e: IOException) {
        // The endpoint or requestDisconnect ended the connection; the loop reconnects.
        currentCoroutineContext().ensureActive()
      } finally {
        // Closed on every exit, cancellation included.
        connected.close()
      }
    }
  }

  override suspend fun newConnection(url: URI) {
    // Only a different URL closes the current connection. The blocking read then fails, and the
    // loop connects to the new URL. Setting the same URL keeps the connection.
    if (this.url.getAndUpdate { url } != url) {
      channel?.close()
    }
  }

  /**
   * With close, the handling is terminated and the loop waits for a new URL.
   */
  override fun requestDisconnect(close: Boolean) {
    // Without close, only the current connection ends and the loop reconnects to the same URL.
    if (close) {
      // Cleared first, so the loop waits instead of reconnecting once the channel is closed below.
      url.value = null
      handling.terminate()
    }
    channel?.close()
  }
}
