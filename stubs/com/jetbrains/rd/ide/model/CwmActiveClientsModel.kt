// Stand-in for the host's protocol model: a project session's model holds the ids of its active clients.
package com.jetbrains.rd.ide.model

class Solution {
  internal val activeClientsModel = CwmActiveClientsModel()
}

class CwmActiveClientsModel {
  val activeClients = mutableSetOf<String>()
}

val Solution.cwmActiveClientsModel: CwmActiveClientsModel get() = activeClientsModel
