package com.intellij.platform.frontend.split.link

import java.net.URI

import kotlinx.coroutines.CoroutineScope

interface LinkConnectionLoop {
  /**
   * Start a new connection to the server, and wait for it to be terminated before reconnecting.
   * Returns when this coroutine is cancelled.
   */
  suspend fun runConnectionTrackerLoop(scope: CoroutineScope)

  /**
   * Set the server URL we want to connect to.
   */
  suspend fun newConnection(url: URI)

  /**
   * Asks the current connection to end; close is passed through to the implementation.
   */
  fun requestDisconnect(close: Boolean)
}
