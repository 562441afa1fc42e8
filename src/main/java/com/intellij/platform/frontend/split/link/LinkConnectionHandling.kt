package com.intellij.platform.frontend.split.link

/**
 * Used to provide custom logic for handling connection failures
 */
interface LinkConnectionHandling {
  /**
   * Called when a connection attempt fails; isInitialConnection tells the first attempt apart from
   * a reconnect.
   */
  suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean)

  fun terminate()
}
