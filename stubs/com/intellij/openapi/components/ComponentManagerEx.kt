// Stand-in for the IDE platform's containers: services of the plug-in descriptors, made on first lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

internal object PluginDescriptors {
  private val documents = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }

  fun elements(tag: String): List<Element> = documents.flatMap { document ->
    document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
  }
}

open class ComponentManagerEx internal constructor(serviceTag: String?) {
  private val registrations = serviceTag?.let(PluginDescriptors::elements).orEmpty()
    .associate { it.getAttribute("serviceInterface") to it.getAttribute("serviceImplementation") }
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      // An unregistered class is made as its own implementation, and every constructor parameter
      // gets this container, whereas the platform injects arguments by type.
      val constructor = Class.forName(registrations[serviceClass.name] ?: serviceClass.name).declaredConstructors.minBy { it.parameterCount }
      constructor.isAccessible = true
      constructor.newInstance(*Array(constructor.parameterCount) { this })
    })
  }

  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}

inline fun <reified T : Any> ComponentManagerEx.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()
