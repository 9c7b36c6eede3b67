// Stand-in for the host platform's logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  companion object {
    /**
     * Unlike the platform, no # precedes the class name.
     */
    fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }

  val isDebugEnabled get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  fun info(message: String) = log.info(message)
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
