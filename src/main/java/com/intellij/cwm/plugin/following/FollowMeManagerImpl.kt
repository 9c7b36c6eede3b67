/*
 * Project service built on FollowMeManager: it passes the base the project's lifetime, registers
 * the host user on construction, sends thread checks to the application, and logs each retargeted
 * follow at info level.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel

/**
 * The plug-in's own [FollowMeManager]: the project service that `META-INF/plugin.xml` registers.
 */
class FollowMeManagerImpl(project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = application.assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // The retargeting test reads this exact text, such as "d now follows c instead of b".
    LOG.info("${who.value} now follows ${transitiveFollowId.value} instead of ${whomUser.name}")
  }

  companion object {
    private val LOG = Logger.getInstance(FollowMeManagerImpl::class.java)
  }
}
