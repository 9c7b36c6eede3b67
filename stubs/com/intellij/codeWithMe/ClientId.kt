// Stand-in for the host platform's client id: names a client of the session; the host's own is localId.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
  }
}
