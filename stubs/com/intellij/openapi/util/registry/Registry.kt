// Stand-in for the IDE platform's registry, with the descriptors' keys.
package com.intellij.openapi.util.registry

import com.intellij.openapi.components.PluginDescriptors

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val defaults by lazy { PluginDescriptors.elements("registryKey").associate { it.getAttribute("key") to it.getAttribute("defaultValue").toBoolean() } }
  private val values = ConcurrentHashMap<String, Boolean>()

  /**
   * An undeclared key gives false here; the platform throws.
   */
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean = false) = values[key] ?: defaults[key] ?: defaultValue

  // As the registry dialog does; null restores the default.
  fun setValue(key: String, value: Boolean?) {
    if (value == null) values.remove(key) else values[key] = value
  }
}

class RegistryManager private constructor() {
  fun `is`(key: String) = Registry.`is`(key)

  companion object {
    suspend fun getInstanceAsync() = RegistryManager()
  }
}
