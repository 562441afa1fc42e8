// Stand-in for the IDE platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled get() = delegate.isLoggable(Level.FINEST)

  fun trace(message: String) = delegate.finest(message)

  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

  companion object {
    // Names the logger by the bare class name, whereas the platform's getInstance prefixes it with
    // #.
    @JvmStatic
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}
