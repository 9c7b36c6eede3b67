// Stand-in for the reactive library's viewable maps: each viewer is told of each entry with a lifetime that ends
// when the entry is removed or replaced, or when the viewer's own lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, Map<K, V> by map {
  private val viewers = mutableListOf<Pair<Lifetime, (Lifetime, Map.Entry<K, V>) -> Unit>>()

  private val entryLifetimes = mutableMapOf<K, LifetimeDefinition>()

  operator fun set(key: K, value: V) {
    remove(key)
    map[key] = value
    val entryLifetime = LifetimeDefinition()
    entryLifetimes[key] = entryLifetime
    viewers.toList().forEach { (lifetime, handler) -> show(entryLifetime, lifetime, key, value, handler) }
  }

  fun remove(key: K): V? {
    val value = map.remove(key)
    entryLifetimes.remove(key)?.terminate()
    return value
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val viewer = lifetime to handler
    viewers.add(viewer)
    lifetime.onTermination { viewers.remove(viewer) }
    map.toList().forEach { (key, value) -> show(entryLifetimes.getValue(key), lifetime, key, value, handler) }
  }

  private fun show(entryLifetime: Lifetime, viewerLifetime: Lifetime, key: K, value: V, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    handler(LifetimeDefinition(entryLifetime, viewerLifetime), java.util.AbstractMap.SimpleImmutableEntry(key, value))
  }
}

// Keeps the target holding the transformed value of each of this map's entries, for as long as the lifetime lasts.
fun <K : Any, V : Any, R : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: ViewableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { entryLifetime, entry ->
    target[entry.key] = transform(entry.value)
    entryLifetime.onTermination { target.remove(entry.key) }
  }
