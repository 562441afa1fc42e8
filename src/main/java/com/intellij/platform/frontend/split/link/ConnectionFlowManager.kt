/*
 * Declares the application service that creates link connection loops and runs connection flows,
 * either generally or in the current process; getInstance looks up whichever implementation is
 * registered for it.
 */
package com.intellij.platform.frontend.split.link

import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments

interface ConnectionFlowManager {
  fun createConnectionLoop(userName: String, handling: LinkConnectionHandling): LinkConnectionLoop

  suspend fun connect(connectionFlowArgs: ConnectionFlowArguments)

  suspend fun connectInThisProcess(connectionFlowArgs: ConnectionFlowArguments)

  companion object {
    @JvmStatic
    fun getInstance(): ConnectionFlowManager {
      return service<ConnectionFlowManager>()
    }
  }
}
