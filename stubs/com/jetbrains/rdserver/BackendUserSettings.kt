// Stand-in for the host's backend settings: the host user is named after the machine's user.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("user.name")
}
