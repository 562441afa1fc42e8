// Stand-in for the protocol framework's lifetimes.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.*

class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (isAlive) {
        actions += action
        return
      }
    }
    action()
  }

  // Unlike rd, termination here does not wait for the action to finish.
  fun executeIfAlive(action: () -> Unit) {
    if (isAlive) action()
  }

  fun createNested() = Lifetime().also { onTermination(it::terminate) }

  fun terminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList()
    }
    toRun.asReversed().forEach { it() }
    coroutineScope.cancel()
  }
}

val Lifetime.isNotAlive get() = !isAlive
