// Stand-in for the IDE platform's virtual files.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val url: String
  open val name get() = url.substringAfterLast('/')
  open val isValid get() = true

  abstract fun contentsToByteArray(): ByteArray

  override fun toString() = url
}

class LightVirtualFile(override val name: String, private val text: String) : VirtualFile() {
  override val url get() = "mock:///$name"
  override var isValid = true

  override fun contentsToByteArray() = text.toByteArray()
}
