// Stand-in for the protocol framework's reactive entities.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

import java.util.AbstractMap
import java.util.concurrent.*

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) = lifetime.executeIfAlive {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class OptProperty<T : Any> {
  internal val changes = Signal<T>()

  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
    changes.fire(value)
  }
}

// The handler gets the current value, or else the first one set while the lifetime lives.
fun <T : Any> OptProperty<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  val first = { value: T ->
    if (once.isAlive) {
      once.terminate()
      handler(value)
    }
  }
  changes.advise(once, first)
  valueOrNull?.let(first)
}

class ViewableMap<K : Any, V : Any> {
  private val map = ConcurrentHashMap<K, V>()
  private val added = Signal<Map.Entry<K, V>>()

  operator fun get(key: K) = map[key]

  operator fun set(key: K, value: V) {
    map[key] = value
    added.fire(AbstractMap.SimpleImmutableEntry(key, value))
  }

  fun remove(key: K) = map.remove(key)

  /**
   * Unlike rd, the handler gets the view's own lifetime, which removing a key never ends.
   */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    added.advise(lifetime) { handler(lifetime, it) }
    map.entries.forEach { handler(lifetime, it) }
  }
}
