/*
 * Decides whether a backend text editor model can be shown by a native frontend file editor
 * provider instead, and builds that editor. `accept` checks a registry flag, requires a text
 * model, and looks for a qualifying provider. The async path tries the native provider first and
 * falls back to `TextEditorModelHandler` when none qualifies. A provider qualifies only if it is
 * async, has a hiding policy, and is neither a `FrontendFileEditorProvider` nor shares the backend
 * provider's editor type id. The native editor edits the backend text control's document.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.fileEditors.AsyncFrontendFileEditorModelHandler
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorProvider
import com.jetbrains.rdclient.fileEditors.TextEditorModelHandler

class NativeFrontendFileEditorSupport : AsyncFrontendFileEditorModelHandler {
  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean {
    // The flag defaults to true; when it is switched off this handler declines every model.
    if (!Registry.`is`("rdct.frontend.file.editor.provider.substitution.enabled", true)) {
      return false
    }
    if (model !is TextFileEditorModel) return false
    val providers = FileEditorProviderManager.getInstance().getProviderList(project, file)
    return hasSuitableNativeFrontendEditorProvider(providers, model.provider.providerId)
  }

  /**
   * The synchronous path never substitutes a native editor; it always delegates to the plain text
   * handler.
   */
  override fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider {
    return TextEditorModelHandler().createEditorWithProvider(project, lifetime, file, model)
  }

  override suspend fun createEditorWithProviderAsync(
    session: ClientProjectSession,
    file: VirtualFile,
    editorLifetime: Lifetime,
    model: FileEditorModel,
  ): FileEditorWithProvider {
    // Null means the model is not a text model or no provider qualified, so the plain text handler
    // builds the editor.
    return tryCreateNativeFrontendEditorWithProviderAsync(session, file, editorLifetime, model)
           ?: TextEditorModelHandler().createEditorWithProviderAsync(session, file, editorLifetime, model)
  }

  private suspend fun tryCreateNativeFrontendEditorWithProviderAsync(
    session: ClientProjectSession,
    file: VirtualFile,
    editorLifetime: Lifetime,
    model: FileEditorModel,
  ): FileEditorWithProvider? {
    if (model !is TextFileEditorModel) return null
    val providers = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(FileEditorProviderManager::class.java)
      .getProvidersAsync(session.project, file)
    // The first qualifying provider in list order wins; skipped providers may have logged
    // warnings.
    val provider = findSuitableNativeFrontendEditorProvider(providers, model.provider.providerId, file) ?: return null
    val frontendEditor = createNativeFrontendEditorAndBindToBackend(session, file, editorLifetime, model, provider)
    return FileEditorWithProvider(frontendEditor, provider)
  }

  private suspend fun createNativeFrontendEditorAndBindToBackend(
    session: ClientProjectSession,
    file: VirtualFile,
    editorLifetime: Lifetime,
    model: TextFileEditorModel,
    provider: AsyncFileEditorProvider,
  ): FileEditor {
    val textControlHost = (session.appSession as ComponentManagerEx).getServiceAsync(FrontendTextControlHost::class.java)
    // The text model is looked up by the model's editor id, and its document is what the native
    // editor is created on, which links it to the backend editor.
    val backendTextControl = textControlHost.getTextModelDeferred(model.editorId)
    val editorCreationContext = NativeFrontendEditorCreationContext(session, file, editorLifetime, model, backendTextControl)
    // The provider's editor creation runs inside the creation-context element, which carries the
    // session, file, lifetime, model and backend text control.
    return NativeFrontendEditorCreationContext.suspendRunWithEditorCreationContextElement(editorCreationContext) {
      // The editor's coroutine scope comes from the editor lifetime, so its work is tied to that
      // lifetime.
      provider.createFileEditor(session.project, file, backendTextControl.document, editorLifetime.coroutineScope)
    }
  }
}

private val LOG = Logger.getInstance(NativeFrontendFileEditorSupport::class.java)

/**
 * Uses the same criteria as the finder below but logs nothing; `accept` uses it on the synchronous
 * provider list.
 */
fun hasSuitableNativeFrontendEditorProvider(
  providers: List<FileEditorProvider>,
  backendProviderId: String,
): Boolean = providers.any { isSuitableNativeFrontendEditorProvider(it, backendProviderId) }

fun findSuitableNativeFrontendEditorProvider(
  providers: List<FileEditorProvider>,
  backendProviderId: String,
  file: VirtualFile,
): AsyncFileEditorProvider? =
  providers.firstNotNullOfOrNull { provider ->
    when {
      // A provider that matches the backend editor would not be a replacement, so it is skipped
      // without a warning.
      hasMatchingBackendTextEditor(provider, backendProviderId) -> null
      // For example, a provider whose policy is `NONE` is logged and skipped.
      !provider.policy.replacesBackendTextEditor -> {
        LOG.warn(
          "Frontend file editor provider ${provider.descriptor()} for ${file.url} has " +
          "unsupported policy ${provider.policy}; only HIDE_DEFAULT_EDITOR and " +
          "HIDE_OTHER_EDITORS can replace a backend text editor in split frontend"
        )
        null
      }
      provider !is AsyncFileEditorProvider -> {
        LOG.warn(
          "Frontend file editor provider ${provider.descriptor()} for ${file.url} is " +
          "sync-only and cannot replace a backend text editor in split frontend"
        )
        null
      }
      else -> provider
    }
  }

private fun isSuitableNativeFrontendEditorProvider(
  provider: FileEditorProvider,
  backendProviderId: String,
): Boolean =
  provider is AsyncFileEditorProvider &&
  provider.policy.replacesBackendTextEditor &&
  !hasMatchingBackendTextEditor(provider, backendProviderId)

/**
 * A `FrontendFileEditorProvider`, or any provider whose editor type id equals the backend provider
 * id, counts as matching the backend editor.
 */
private fun hasMatchingBackendTextEditor(
  provider: FileEditorProvider,
  backendProviderId: String,
): Boolean =
  provider.editorTypeId == backendProviderId ||
  provider is FrontendFileEditorProvider

private fun FileEditorProvider.descriptor(): String =
  "${javaClass.name}(${editorTypeId})"

/**
 * Only these two policies let the frontend editor take the backend text editor's place.
 */
private val FileEditorPolicy.replacesBackendTextEditor: Boolean
  get() = this == FileEditorPolicy.HIDE_DEFAULT_EDITOR || this == FileEditorPolicy.HIDE_OTHER_EDITORS
