package com.jetbrains.thinclient.fs

import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.RdFileId

import java.util.concurrent.ConcurrentHashMap

/**
 * One file object per backend file id, made on first use.
 */
class ThinClientVirtualFileManager {
  private val files = ConcurrentHashMap<RdFileId, ThinClientVirtualFile>()

  /**
   * Equal ids always give the same object, so callers can compare files by identity.
   */
  fun getVirtualFile(fileId: RdFileId): ThinClientVirtualFile = files.computeIfAbsent(fileId, ::ThinClientVirtualFile)

  companion object {
    fun getInstance(): ThinClientVirtualFileManager = service()
  }
}
