// Stand-in for the host platform's application: its client sessions and its dispatch thread (the one that loads it).
package com.intellij.util

import com.intellij.openapi.client.ClientAppSession

class Application {
  private val dispatchThread = Thread.currentThread()

  val sessions = mutableListOf<ClientAppSession>()

  fun assertIsDispatchThread() = check(Thread.currentThread() == dispatchThread) { "Not on the dispatch thread" }
}

val application = Application()
