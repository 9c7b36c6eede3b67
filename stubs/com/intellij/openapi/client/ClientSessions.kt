// Stand-in for the host platform's client sessions: a client's application session and its project sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.util.Application
import com.jetbrains.rd.ide.model.Solution

enum class ClientKind { LOCAL, REMOTE }

class ClientProjectSession {
  internal val model = Solution()
}

class ClientAppSession(val clientId: ClientId, val kind: ClientKind) {
  private val projectSessions = listOf(ClientProjectSession())

  fun getProjectSessions(): List<ClientProjectSession> = projectSessions
}

fun Application.forEachSession(kind: ClientKind, action: (ClientAppSession) -> Unit) =
  sessions.filter { it.kind == kind }.forEach(action)
