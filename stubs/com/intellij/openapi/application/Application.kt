// Stand-in for the IDE platform's application, extensions and UI thread; no UI, so no modality.
package com.intellij.openapi.application

import com.intellij.openapi.components.*

import java.util.concurrent.Executors
import kotlin.coroutines.*

import kotlinx.coroutines.*

class Application internal constructor() : ComponentManagerEx("applicationService") {
  private val extensions = HashMap<Class<*>, MutableList<Any>>()

  fun <T : Any> extensions(point: Class<T>): List<T> = synchronized(extensions) { extensionList(point).map(point::cast) }

  // As another plug-in's descriptor would.
  fun <T : Any> registerExtension(point: Class<T>, extension: T) = synchronized(extensions) { extensionList(point).add(extension) }

  private fun extensionList(point: Class<*>) = extensions.getOrPut(point) {
    PluginDescriptors.elements("extension").filter { it.getAttribute("point") == point.name }
      .mapTo(ArrayList()) { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() }
  }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}

/**
 * Dispatchers.EDT here is one daemon thread named EDT, not the AWT event dispatch thread it is in
 * the platform.
 */
private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT get() = edt

class ModalityState private constructor() {
  companion object {
    fun any() = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
