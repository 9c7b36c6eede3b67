// Stand-in for the reactive library's properties: a value whose changes are told to those that advise it.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

open class Property<T>(initial: T) {
  private val handlers = mutableListOf<(T) -> Unit>()

  var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      handlers.toList().forEach { it(value) }
    }

  // Tells the handler of the value now, then of each change while the lifetime lasts.
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }
