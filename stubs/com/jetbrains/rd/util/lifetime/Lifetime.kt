// Stand-in for the reactive library's lifetimes: the actions given to onTermination run once, the last given first,
// when the definition (or the one it is nested in) is terminated; one given after that runs at once.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private var actions: MutableList<() -> Unit>? = mutableListOf()

  fun onTermination(action: () -> Unit) {
    actions?.add(action) ?: action()
  }

  internal fun terminateActions() {
    val due = actions ?: return
    actions = null
    due.asReversed().forEach { it() }
  }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime() {
  init {
    parent?.onTermination(::terminate)
  }

  fun terminate() = terminateActions()
}
