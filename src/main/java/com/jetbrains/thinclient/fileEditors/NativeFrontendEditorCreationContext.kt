package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControl
import com.jetbrains.rdclient.fileEditors.TextEditorModelHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Logger for NativeFrontendEditorCreationContext.
 */
private val LOG = logger<NativeFrontendEditorCreationContext>()

/**
 * The backend text editor model that a native frontend editor replaces, and its text control: a text
 * editor created for the same file and project while this context is current is bound to it.
 */
class NativeFrontendEditorCreationContext(
  private val session: ClientProjectSession,
  private val file: VirtualFile,
  private val editorLifetime: Lifetime,
  private val model: TextFileEditorModel,
  private val backendTextControl: FrontendTextControl,
) {
  fun createNativeFrontendFileEditor(provider: TextEditorProvider, project: Project, file: VirtualFile): TextEditor? {
    if (project != session.project || file != this.file) return null
    LOG.trace { "createNativeFrontendFileEditor: ${model.editorId} for $file by ${provider.editorTypeId}" }
    return TextEditorModelHandler().createTextEditor(editorLifetime, backendTextControl)
  }

  /**
   * The editor is built on the backend text control's document, whatever document was given.
   */
  suspend fun createNativeFrontendFileEditorAsync(
    provider: TextEditorProvider,
    project: Project,
    file: VirtualFile,
    document: Document?,
    editorCoroutineScope: CoroutineScope,
  ): TextEditor? = createNativeFrontendFileEditor(provider, project, file)

  companion object {
    private val currentContext = ThreadLocal<NativeFrontendEditorCreationContext?>()

    fun current(): NativeFrontendEditorCreationContext? = currentContext.get()

    suspend fun <T> suspendRunWithEditorCreationContextElement(
      context: NativeFrontendEditorCreationContext,
      block: suspend () -> T,
    ): T = withContext(currentContext.asContextElement(context)) { block() }
  }
}
