/*
 * Round-trips virtual files through RPC as RdFileId values encoded with
 * FrontendRdFileIdSerializer. On the way out, a thin-client file sends its own id, and a
 * frontend-owned file sends its backend mirror wrapped under a marker protocol. On the way in,
 * that marker sends the lookup back to the frontend file, and every other id is resolved by
 * ThinClientVirtualFileManager.
 */
package com.jetbrains.thinclient.fs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.fileEditor.impl.FrontendOwnedFileEditorSplitBinder
import com.intellij.openapi.fileEditor.impl.frontendOwnedBackendMirrorFilePath
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdOld

import fleet.openmap.SerializedValue

/**
 * This serializer converts between virtual files and their ids.
 * Frontend-owned files without an id are sent as a reference to their backend mirror.
 */
internal class FrontendVirtualFileRpcSerializer : CustomTypeRpcSerializer<VirtualFile>(VirtualFile::class) {
  override fun serialize(value: VirtualFile): SerializedValue? {
    // Thin-client files win, so the mirror lookup only runs for other files. A file with neither
    // yields null, and no value is sent.
    val fileId: RdFileId = (value as? ThinClientVirtualFile)?.fileId
      ?: FrontendOwnedFileEditorSplitBinder.findBackendMirrorForFrontendFile(value)
        ?.let { RdFileIdOld("frontend-owned-backend-mirror", it) }
      ?: return null
    return SerializedValue.fromDeserializedValue(fileId, FrontendRdFileIdSerializer)
  }

  override fun deserialize(serializedValue: SerializedValue): VirtualFile? {
    val fileId = serializedValue[FrontendRdFileIdSerializer]
    // The marker string must match the one written in serialize. Other RdFileIdOld values fall
    // through to the manager lookup.
    if (fileId is RdFileIdOld && fileId.protocol == "frontend-owned-backend-mirror") {
      // If the path cannot be recovered from the marker id, null is returned.
      val path = frontendOwnedBackendMirrorFilePath(fileId.protocol, fileId.path) ?: return null
      return FrontendOwnedFileEditorSplitBinder.findFrontendFileForBackendMirror(path)
    }

    return ThinClientVirtualFileManager.getInstance().getVirtualFile(fileId)
  }
}
