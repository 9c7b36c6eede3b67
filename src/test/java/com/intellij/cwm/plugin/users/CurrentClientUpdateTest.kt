/*
 * Checks that CurrentClientUpdate removes a client's id from the active clients of remote sessions
 * only, leaving local sessions untouched.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.util.application
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CurrentClientUpdateTest {
  @Test
  fun `drops the client from the active clients of remote sessions only`() {
    val sessions = listOf(ClientKind.REMOTE, ClientKind.REMOTE, ClientKind.LOCAL).map { ClientAppSession(ClientId("ann"), it) }
    fun active(session: ClientAppSession) = session.getProjectSessions().single().protocolModel.cwmActiveClientsModel.activeClients
    sessions.forEach { active(it).addAll(listOf("ann", "bob")) }
    application.sessions.addAll(sessions)
    // The application is shared, so the finally block takes the sessions out again even when the
    // run fails.
    try {
      CurrentClientUpdate(ClientId("ann")).run()
    } finally {
      application.sessions.removeAll(sessions)
    }
    // Both remote sessions lost ann, while the local one still has ann and bob.
    assertEquals(listOf(setOf("bob"), setOf("bob"), setOf("ann", "bob")), sessions.map(::active))
  }
}
