/*
 * Lets the platform's implicit split-mode text editor creation use a native frontend editor. Both
 * paths hand off to the NativeFrontendEditorCreationContext that is current on the calling thread,
 * and return null when there is none.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.ImplicitSplitModeEditorBinder
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ImplicitSplitModeEditorBinderImpl : ImplicitSplitModeEditorBinder {
  override fun tryBindSuppliedEditorToBackend(
    provider: TextEditorProvider,
    project: Project,
    file: VirtualFile,
  ): TextEditor? {
    // current() reads a thread-local, so a context is found only inside
    // suspendRunWithEditorCreationContextElement. Anywhere else this returns null and nothing is
    // bound.
    val frontendEditorCreationContext = NativeFrontendEditorCreationContext.current() ?: return null
    return frontendEditorCreationContext.createNativeFrontendFileEditor(provider, project, file)
  }

  override suspend fun tryBindSuppliedEditorToBackendAsync(
    provider: TextEditorProvider,
    project: Project,
    file: VirtualFile,
    document: Document?,
    editorCoroutineScope: CoroutineScope,
  ): TextEditor? {
    val frontendEditorCreationContext = NativeFrontendEditorCreationContext.current() ?: return null
    // The async path returns the same result as the blocking one. The document and scope are
    // passed on to the context as given.
    return frontendEditorCreationContext.createNativeFrontendFileEditorAsync(
      provider = provider,
      project = project,
      file = file,
      document = document,
      editorCoroutineScope = editorCoroutineScope,
    )
  }
}
