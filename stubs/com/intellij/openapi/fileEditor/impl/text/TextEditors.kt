// Stand-in for the IDE platform's text editors and their provider.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope

class TextEditorImpl(override val document: Document) : TextEditor

interface ImplicitSplitModeEditorBinder {
  fun tryBindSuppliedEditorToBackend(provider: TextEditorProvider, project: Project, file: VirtualFile): TextEditor?

  suspend fun tryBindSuppliedEditorToBackendAsync(provider: TextEditorProvider, project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope): TextEditor?
}

class TextEditorProvider : AsyncFileEditorProvider {
  override val editorTypeId = "text-editor"
  override val policy = FileEditorPolicy.NONE

  /**
   * Every file is accepted here, unlike the platform's provider, which turns down files it cannot
   * open as text.
   */
  override fun accept(project: Project, file: VirtualFile) = true

  fun createEditor(project: Project, file: VirtualFile) = binders().firstNotNullOfOrNull { it.tryBindSuppliedEditorToBackend(this, project, file) } ?: plainEditor(file, null)

  override suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope): TextEditor {
    for (binder in binders()) {
      binder.tryBindSuppliedEditorToBackendAsync(this, project, file, document, editorCoroutineScope)?.let { return it }
    }
    return plainEditor(file, document)
  }

  private fun plainEditor(file: VirtualFile, document: Document?) = TextEditorImpl(document ?: Document(String(file.contentsToByteArray())))

  private fun binders() = ApplicationManager.getApplication().extensions(ImplicitSplitModeEditorBinder::class.java)

  companion object {
    fun getInstance() = ApplicationManager.getApplication().getService(TextEditorProvider::class.java)
  }
}
