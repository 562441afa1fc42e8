/*
 * Preloads the document content of every file that command items in incoming patches refer to. The
 * file ids are gathered from all patches, made distinct so each file loads once, and then
 * preloaded through ThinClientVirtualFileManager.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchPreprocessor
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

internal class FrontendCmdDocumentContentPreprocessor : FrontendRdPatchPreprocessor {
  override suspend fun prepare(session: ClientAppSession, patches: List<RdPatch>) {
    val manager = ThinClientVirtualFileManager.getInstance()

    // Command descriptors can reference document content; preload it for every referenced file.
    patches.asSequence()
      .flatMap { patch -> patch.commandGroupFileIds() }
      .distinct()
      .forEach { fileId -> manager.getVirtualFile(fileId).preloadContent(false) }
  }

  /**
   * Scans both changes and features. Items that are not RdCmdItem, or whose group is not an
   * RdDocGroupId, add no id.
   */
  private fun RdPatch.commandGroupFileIds(): Sequence<RdFileId> {
    return (changes.asSequence() + features.asSequence())
      .filterIsInstance<RdCmdItem>()
      .mapNotNull { item -> item.descriptor.groupId as? RdDocGroupId }
      .map { groupId -> groupId.fileId }
  }
}
