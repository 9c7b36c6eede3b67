// Stand-in for the reactive library's lifetimes: the actions given to onTermination run once, the last given first,
// when the definition (or one it is nested in) is terminated; one given after that runs at once. A definition that
// ends first takes its action off the lifetimes it is nested in.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private var actions: MutableList<() -> Unit>? = mutableListOf()

  fun onTermination(action: () -> Unit) {
    actions?.add(action) ?: action()
  }

  internal fun removeTermination(action: () -> Unit) {
    actions?.remove(action)
  }

  internal fun terminateActions() {
    val due = actions ?: return
    actions = null
    due.asReversed().forEach { it() }
  }
}

class LifetimeDefinition(vararg parents: Lifetime) : Lifetime() {
  init {
    val end: () -> Unit = ::terminate
    parents.forEach { it.onTermination(end) }
    onTermination { parents.forEach { it.removeTermination(end) } }
  }

  fun terminate() = terminateActions()
}
