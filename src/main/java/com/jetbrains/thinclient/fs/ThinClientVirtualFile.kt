package com.jetbrains.thinclient.fs

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdclient.client.FrontendAppSession

/**
 * The frontend's view of a backend file; its content is what it last loaded from the backend.
 */
class ThinClientVirtualFile internal constructor(val fileId: RdFileId) : VirtualFile() {
  @Volatile
  private var content: String? = null

  override val url get() = fileId.toString()

  /**
   * Before any load this is zero bytes, not the backend text.
   */
  override fun contentsToByteArray() = content.orEmpty().toByteArray()

  /**
   * Loads the content unless it is loaded already; reload loads it again.
   */
  suspend fun preloadContent(reload: Boolean) {
    // Without reload, a loaded file is never fetched again, so repeated preloads ask the backend
    // once.
    if (content != null && !reload) return
    // Needs a current app session; throws if there is none.
    val session = FrontendAppSession.current ?: error("No backend to load $url from")
    content = session.protocolModel.fileText(fileId)
  }
}
