package com.intellij.platform.frontend.split.connection.link

import com.intellij.platform.frontend.split.link.ConnectionFlowManager
import com.intellij.platform.frontend.split.link.LinkConnectionHandling
import com.intellij.platform.frontend.split.link.LinkConnectionLoop

import kotlinx.coroutines.coroutineScope

class ConnectionFlowManagerImpl : ConnectionFlowManager {
  override fun createConnectionLoop(userName: String, handling: LinkConnectionHandling): LinkConnectionLoop {
    return LinkConnectionLoopImpl(userName, handling)
  }

  /**
   * This build starts no other process, so the connection runs in this one.
   */
  override suspend fun connect(connectionFlowArgs: ConnectionFlowArguments) {
    connectInThisProcess(connectionFlowArgs)
  }

  /**
   * Runs the connection loop in the caller's coroutine until it is cancelled.
   */
  override suspend fun connectInThisProcess(connectionFlowArgs: ConnectionFlowArguments) {
    // The URL is set before the loop starts, so the first attempt does not wait for one.
    val loop = createConnectionLoop(connectionFlowArgs.userName, connectionFlowArgs.handling)
    loop.newConnection(connectionFlowArgs.url)
    // Keeps this call suspended while the loop runs. Cancelling the caller cancels the loop and
    // anything it launched in this scope.
    coroutineScope {
      loop.runConnectionTrackerLoop(this)
    }
  }
}
