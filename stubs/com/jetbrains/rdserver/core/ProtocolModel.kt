// Stand-in for the host's remote-session backend: the protocol model of a project session.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.Solution

val ClientProjectSession.protocolModel: Solution get() = model
