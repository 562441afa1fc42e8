// Stand-in for the IDE platform's disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) = synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }

  fun dispose(disposable: Disposable) {
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}
