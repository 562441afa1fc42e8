// Stand-in for the client core's editor model handling.
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.editors.*

interface AsyncFrontendFileEditorModelHandler {
  fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean

  fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider

  suspend fun createEditorWithProviderAsync(session: ClientProjectSession, file: VirtualFile, editorLifetime: Lifetime, model: FileEditorModel): FileEditorWithProvider
}

class FrontendFileEditorProvider(override val editorTypeId: String) : FileEditorProvider {
  override val policy = FileEditorPolicy.NONE

  override fun accept(project: Project, file: VirtualFile) = false
}

class TextEditorModelHandler {
  fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider {
    val textControl = project.getFrontendProjectSession().appSession.getService(FrontendTextControlHost::class.java).getTextModelDeferred(model.editorId)
    return FileEditorWithProvider(createTextEditor(lifetime, textControl), FrontendFileEditorProvider(model.provider.providerId))
  }

  suspend fun createEditorWithProviderAsync(session: ClientProjectSession, file: VirtualFile, editorLifetime: Lifetime, model: FileEditorModel) =
    createEditorWithProvider(session.project, editorLifetime, file, model)

  fun createTextEditor(editorLifetime: Lifetime, textControl: FrontendTextControl) = TextEditorImpl(textControl.document).also { editorLifetime.onTermination { Disposer.dispose(it) } }
}

suspend fun openFileEditorModel(session: ClientProjectSession, file: VirtualFile, editorLifetime: Lifetime, model: FileEditorModel): FileEditorWithProvider {
  val handler = ApplicationManager.getApplication().extensions(AsyncFrontendFileEditorModelHandler::class.java).firstOrNull { it.accept(session.project, file, model) }
  return handler?.createEditorWithProviderAsync(session, file, editorLifetime, model)
         ?: TextEditorModelHandler().createEditorWithProviderAsync(session, file, editorLifetime, model)
}
