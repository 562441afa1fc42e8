/*
 * Maps backend mirror paths to frontend VirtualFiles and back, and bind keeps the two maps
 * one-to-one. Each lookup checks that the frontend file is still valid. A stale pair is removed
 * from both maps and the lookup returns null.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.FrontendOwnedBackendMirrorFileDescriptor
import com.intellij.openapi.fileEditor.impl.toFrontendOwnedBackendMirrorPathOrNull
import com.intellij.openapi.vfs.VirtualFile

import java.util.concurrent.ConcurrentHashMap

internal class FrontendOwnedBackendMirrorFileMappings {
  private val frontendFilesByBackendMirror: ConcurrentHashMap<String, VirtualFile> = ConcurrentHashMap()
  private val backendMirrorsByFrontendFile: ConcurrentHashMap<VirtualFile, String> = ConcurrentHashMap()

  fun bind(mirrorFile: FrontendOwnedBackendMirrorFileDescriptor, frontendFile: VirtualFile) {
    // A descriptor without a mirror path binds nothing, and any earlier pairs are left as they
    // are.
    val mirrorPath = mirrorFile.toFrontendOwnedBackendMirrorPathOrNull() ?: return

    // Rebinding path P from file A to file B drops A's reverse entry, but only while it still
    // points at P. The two-argument remove leaves alone an entry that A has since been rebound to
    // elsewhere. The second block does the same when a file moves to a new path.
    frontendFilesByBackendMirror.put(mirrorPath, frontendFile)?.let { previousFrontendFile ->
      if (previousFrontendFile != frontendFile) {
        backendMirrorsByFrontendFile.remove(previousFrontendFile, mirrorPath)
      }
    }
    backendMirrorsByFrontendFile.put(frontendFile, mirrorPath)?.let { previousMirrorPath ->
      if (previousMirrorPath != mirrorPath) {
        frontendFilesByBackendMirror.remove(previousMirrorPath, frontendFile)
      }
    }
  }

  fun findFrontendFile(mirrorFilePath: String): VirtualFile? {
    val frontendFile = frontendFilesByBackendMirror[mirrorFilePath] ?: return null
    if (frontendFile.isValid) {
      return frontendFile
    }
    // Both directions are removed only if they still hold this exact pair, so a newer binding of
    // the path or the file survives.
    frontendFilesByBackendMirror.remove(mirrorFilePath, frontendFile)
    backendMirrorsByFrontendFile.remove(frontendFile, mirrorFilePath)
    return null
  }

  fun findBackendMirrorPath(frontendFile: VirtualFile): String? {
    val mirrorPath = backendMirrorsByFrontendFile[frontendFile] ?: return null
    if (frontendFile.isValid) {
      return mirrorPath
    }
    backendMirrorsByFrontendFile.remove(frontendFile, mirrorPath)
    frontendFilesByBackendMirror.remove(mirrorPath, frontendFile)
    return null
  }
}
