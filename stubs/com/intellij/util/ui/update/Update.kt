// Stand-in for the host platform's update: a task that the host's update queue runs, known by its identity.
package com.intellij.util.ui.update

abstract class Update(val identity: Any) : Runnable
