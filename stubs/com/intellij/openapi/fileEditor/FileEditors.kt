// Stand-in for the IDE platform's file editors and providers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope

interface FileEditor : Disposable {
  override fun dispose() {}
}

interface TextEditor : FileEditor {
  val document: Document
}

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, HIDE_OTHER_EDITORS, PLACE_AFTER_DEFAULT_EDITOR }

/**
 * Lacks the platform's createEditor, so a sync-only provider here cannot build an editor.
 */
interface FileEditorProvider {
  val editorTypeId: String
  val policy: FileEditorPolicy

  fun accept(project: Project, file: VirtualFile): Boolean
}

interface AsyncFileEditorProvider : FileEditorProvider {
  suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope): FileEditor
}
