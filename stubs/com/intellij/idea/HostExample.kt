// Stand-in for the host IDE, doing the host's part and no more: it opens a project, loads the plug-in's manager,
// and plays a session from commands on standard input, one a line: join NAME, leave NAME, follow WHO WHOM,
// unfollow WHO, drop NAME (host names the host user). After each it prints the users, the follows and the
// active clients of each remote session.
package com.intellij.idea

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.users.CurrentClientUpdate
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.forEachSession
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel

fun main() {
  val project = Project()
  val manager = FollowMeManager.getInstance(project)
  val guests = mutableMapOf<String, LifetimeDefinition>()
  fun clientId(name: String) = if (name == "host") ClientId.localId else ClientId(name)
  fun name(clientId: ClientId) = manager.getUser(clientId).name + if (clientId == ClientId.localId) " (host)" else ""

  generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
    println("> $line")
    val words = line.trim().split(Regex("\\s+"))
    try {
      when (words[0]) {
        "join" -> {
          val guest = clientId(words[1])
          val lifetime = LifetimeDefinition(project.lifetime)
          manager.registerUser(lifetime, guest, words[1])
          guests[words[1]] = lifetime
          val session = ClientAppSession(guest, ClientKind.REMOTE)
          application.sessions.add(session)
          lifetime.onTermination { application.sessions.remove(session) }
          application.forEachSession(ClientKind.REMOTE) { appSession ->
            appSession.getProjectSessions().forEach { it.protocolModel.cwmActiveClientsModel.activeClients.add(guest.value) }
          }
        }
        "leave" -> (guests.remove(words[1]) ?: error("${words[1]} has not joined")).terminate()
        "follow" -> manager.registerFollower(clientId(words[1]), clientId(words[2]))
        "unfollow" -> manager.unregisterFollower(clientId(words[1]))
        "drop" -> CurrentClientUpdate(clientId(words[1])).run()
        else -> error("unknown command: ${words[0]}")
      }
    } catch (e: Throwable) {
      println("error: ${e.message}")
    }
    println("users: " + manager.users.entries.joinToString { "${name(it.key)}: bucket ${it.value.colorIndex}" })
    println("follows: " + manager.followers.entries.joinToString { "${name(it.key)} -> ${name(it.value)}" })
    application.forEachSession(ClientKind.REMOTE) { appSession ->
      val active = appSession.getProjectSessions().flatMap { it.protocolModel.cwmActiveClientsModel.activeClients }
      println("session of ${appSession.clientId.value}: active $active")
    }
  }
}
