package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.forEachSession
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

// Drops the client from the active clients of every project session of every remote client.
class CurrentClientUpdate(private val currentClientId: ClientId) : Update(currentClientId) {
    override fun run() {
        application.forEachSession(ClientKind.REMOTE) { appSession  ->
            appSession.getProjectSessions().forEach {
                it.protocolModel.cwmActiveClientsModel.activeClients.remove(currentClientId.value)
            }
        }
    }
}
