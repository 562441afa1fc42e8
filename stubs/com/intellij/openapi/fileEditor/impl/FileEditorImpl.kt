// Stand-in for the IDE platform's open options and frontend-owned editor binding.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.VirtualFile

object FileEditorManagerImpl {
  enum class OpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }
}

data class FileEditorOpenOptions(
  val selectAsCurrent: Boolean = true, val reuseOpen: Boolean = false, val requestFocus: Boolean = false,
  val openMode: FileEditorManagerImpl.OpenMode? = null, val isSingletonEditorInWindow: Boolean = false,
  val pin: Boolean = false, val forceFocus: Boolean = false,
)

data class FrontendOwnedBackendMirrorFileDescriptor(val path: String?)

fun FrontendOwnedBackendMirrorFileDescriptor.toFrontendOwnedBackendMirrorPathOrNull() = path?.ifEmpty { null }

fun frontendOwnedBackendMirrorFilePath(protocol: String, path: String) = path.takeIf { protocol == "frontend-owned-backend-mirror" && it.isNotEmpty() }

interface FrontendOwnedFileEditorSplitBinder {
  suspend fun tryBindExistingFrontendEditorToBackendMirror(
    project: Project,
    file: VirtualFile,
    provider: FileEditorProvider,
    editor: FileEditor,
    mirrorFile: FrontendOwnedBackendMirrorFileDescriptor,
  ): Boolean

  fun findFrontendFileForBackendMirror(mirrorFilePath: String): VirtualFile?

  fun findBackendMirrorForFrontendFile(file: VirtualFile): String?

  companion object {
    private fun binders() = ProjectManager.openProjects.map { it.getService(FrontendOwnedFileEditorSplitBinder::class.java) }

    fun findFrontendFileForBackendMirror(mirrorFilePath: String) = binders().firstNotNullOfOrNull { it.findFrontendFileForBackendMirror(mirrorFilePath) }

    fun findBackendMirrorForFrontendFile(file: VirtualFile) = binders().firstNotNullOfOrNull { it.findBackendMirrorForFrontendFile(file) }
  }
}
