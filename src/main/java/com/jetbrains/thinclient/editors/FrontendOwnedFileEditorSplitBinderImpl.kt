/*
 * Binds an existing frontend editor to a backend mirror file through
 * FrontendOwnedFileEditorBindingApi, gated by a registry flag, and reports failure as false. On
 * success it records the mirror mapping and attaches the backend editor id for the editor's
 * lifetime. It also arranges for the backend editor to be released when the frontend editor is
 * disposed, and reports the selection if the editor is already selected. It then subscribes once
 * per composite to backend open requests, which are replayed as frontend openFile calls. Mirror
 * lookups delegate to FrontendOwnedBackendMirrorFileMappings.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.FrontendOwnedBackendMirrorFileDescriptor
import com.intellij.openapi.fileEditor.impl.FrontendOwnedFileEditorSplitBinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.project.projectId
import com.intellij.platform.split.fileEditor.BindExistingFrontendEditorToBackendMirrorRequest
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorBindingApi
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorId
import com.intellij.platform.split.fileEditor.ReleaseBackendMirrorEditorRequest
import com.intellij.platform.split.fileEditor.toRdFileEditorId
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.OpenModeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.ApiStatus

private val LOG = logger<FrontendOwnedFileEditorSplitBinderImpl>()

@ApiStatus.Internal
class FrontendOwnedFileEditorSplitBinderImpl : FrontendOwnedFileEditorSplitBinder {
  // Composite ids that already have an open-request subscription. Each entry is removed when the
  // session lifetime that owns it ends.
  private val subscribedCompositeIds = ConcurrentHashMap.newKeySet<RdFileEditorCompositeId>()
  private val mirrorFileMappings = FrontendOwnedBackendMirrorFileMappings()

  override suspend fun tryBindExistingFrontendEditorToBackendMirror(
    project: Project,
    file: VirtualFile,
    provider: FileEditorProvider,
    editor: FileEditor,
    mirrorFile: FrontendOwnedBackendMirrorFileDescriptor,
  ): Boolean {
    val isFrontendOwnedFileEditorBindingEnabled = RegistryManager.getInstanceAsync().`is`("rdct.frontend.owned.file.editor.binding.enabled")
    if (!isFrontendOwnedFileEditorBindingEnabled) {
      return false
    }

    // The mapping is recorded before the API is called, so it stays in place even when binding
    // later fails and false is returned.
    mirrorFileMappings.bind(mirrorFile, file)

    val providerId = provider.editorTypeId
    val api = try {
      FrontendOwnedFileEditorBindingApi.getInstance()
    } catch (t: Throwable) {
      // Cancellation is rethrown so the coroutine is cancelled instead of falling back to a
      // frontend-only editor.
      if (t is CancellationException) throw t
      LOG.warn("Failed to resolve frontend-owned file editor binding API. Falling back to frontend-only editor for file=$file, provider=$providerId", t)
      return false
    }

    val bindingResult = try {
      api.bindExistingFrontendEditorToBackendMirror(
        BindExistingFrontendEditorToBackendMirrorRequest(
          projectId = project.projectId(),
          mirrorFile = mirrorFile,
          providerId = providerId,
        )
      )
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      LOG.warn("Failed to bind frontend-owned editor to backend mirror. Falling back to frontend-only editor for file=$file, provider=$providerId", t)
      return false
    }

    // A result without a backend editor id ends binding here; the mapping from above remains.
    val binding = bindingResult.mockedBackendEditorId ?: return false
    val rdEditorId = binding.toRdFileEditorId()
    // If the editor already carries this id, no new lifetime, id reset or release handler is
    // added, so repeated binding does not stack handlers.
    if (FrontendFileEditorHost.getFileEditorId(editor) != rdEditorId) {
      val editorLifetime = editor.createLifetime()
      FileEditorWithProvider(editor, provider).withFileEditorId(rdEditorId, editorLifetime)
      releaseBackendMirrorEditorOnFrontendEditorDispose(
        project = project,
        providerId = providerId,
        mockedBackendEditorId = binding,
        editorLifetime = editorLifetime,
      )
    }

    // This runs after the id is attached because the selection is reported by that id. It covers
    // an editor that is already selected when binding completes.
    sendSelectionIfAlreadySelected(project, file, editor, rdEditorId)

    val compositeId = rdEditorId.compositeId
    // Subscriptions follow the session lifetime, not the editor's, so open requests keep reopening
    // the file after this editor instance is disposed.
    val lifetime = project.getFrontendProjectSession().lifetime
    subscribeOnBackendOpenRequests(project, file, compositeId, lifetime)
    return true
  }

  override fun findFrontendFileForBackendMirror(mirrorFilePath: String): VirtualFile? {
    return mirrorFileMappings.findFrontendFile(mirrorFilePath)
  }

  override fun findBackendMirrorForFrontendFile(file: VirtualFile): String? {
    return mirrorFileMappings.findBackendMirrorPath(file)
  }

  private fun releaseBackendMirrorEditorOnFrontendEditorDispose(
    project: Project,
    providerId: String,
    mockedBackendEditorId: FrontendOwnedFileEditorId,
    editorLifetime: Lifetime,
  ) {
    // The project id and session lifetime are read now, because the release runs after the editor
    // is gone.
    val projectId = project.projectId()
    val sessionLifetime = project.getFrontendProjectSession().lifetime
    editorLifetime.onTermination {
      // The release is launched in the session scope rather than run inside the termination
      // handler. Once the session lifetime has ended, that scope is cancelled, so no release
      // request is sent.
      sessionLifetime.coroutineScope.launch(Dispatchers.Default) {
        try {
          val api = FrontendOwnedFileEditorBindingApi.getInstance()
          api.releaseBackendMirrorEditor(
            ReleaseBackendMirrorEditorRequest(
              projectId = projectId,
              mockedBackendEditorId = mockedBackendEditorId,
            )
          )
        } catch (t: Throwable) {
          // A failed release is only logged, and the editor's termination goes on regardless.
          if (t is CancellationException) throw t
          LOG.warn("Failed to release frontend-owned backend mirror editor for provider=$providerId", t)
        }
      }
    }
  }

  private suspend fun sendSelectionIfAlreadySelected(
    project: Project,
    file: VirtualFile,
    editor: FileEditor,
    rdEditorId: RdFileEditorId,
  ) {
    // The any modality state lets this block run on the EDT even while a modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val manager = FileEditorManagerEx.getInstanceEx(project)
      // A report is sent only when the file is selected and its selected editor is this exact
      // instance, compared by identity. Another editor of the same file sends nothing.
      if (manager.selectedFiles.none { it == file }) {
        return@withContext
      }

      val selectedEditor = manager.getSelectedEditorWithProvider(file)?.fileEditor
      if (selectedEditor === editor) {
        FrontendFileEditorHost.getInstance(project.getFrontendProjectSession()).sendFrontendOwnedEditorSelection(rdEditorId)
      }
    }
  }

  private suspend fun subscribeOnBackendOpenRequests(
    project: Project,
    file: VirtualFile,
    compositeId: RdFileEditorCompositeId,
    lifetime: Lifetime,
  ) {
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // The lifetime may have ended while switching to the EDT, so it is checked again here.
      if (lifetime.isNotAlive) {
        return@withContext
      }

      // A second binding of the same composite finds its id already present and adds no second
      // subscription.
      if (!subscribedCompositeIds.add(compositeId)) {
        return@withContext
      }

      // The check below covers a lifetime that ended after the first check. It removes the id
      // itself, whether or not this handler ran.
      lifetime.onTermination {
        subscribedCompositeIds.remove(compositeId)
      }

      if (lifetime.isNotAlive) {
        subscribedCompositeIds.remove(compositeId)
        return@withContext
      }

      val model = project.getFrontendProjectSession().getProtocolModel().fileEditorsModel
      // Guards against subscribing twice when the composite is both present now and reported by the view
      val subscribed = AtomicBoolean(false)

      // A composite that is present now is handled at once, and the view below also covers one
      // that arrives later. Both paths go through subscribeWhenAvailable, where the shared flag
      // lets only the first caller subscribe.
      model.backendDeferredComposites[compositeId]?.let {
        subscribeWhenAvailable(
          subscribed = subscribed,
          project = project,
          file = file,
          compositeId = compositeId,
          lifetime = lifetime,
          deferredModel = it,
        )
      }

      // The view callback fires for entries of any composite, so it is filtered to this composite
      // id.
      model.backendDeferredComposites.view(lifetime) { _, event ->
        if (event.key == compositeId) {
          subscribeWhenAvailable(
            subscribed = subscribed,
            project = project,
            file = file,
            compositeId = compositeId,
            lifetime = lifetime,
            deferredModel = event.value,
          )
        }
      }
    }
  }

  private fun subscribeWhenAvailable(
    subscribed: AtomicBoolean,
    project: Project,
    file: VirtualFile,
    compositeId: RdFileEditorCompositeId,
    lifetime: Lifetime,
    deferredModel: DeferredCompositeModel,
  ) {
    // compareAndSet lets exactly one caller pass; every later call for the same flag returns.
    if (!subscribed.compareAndSet(false, true)) {
      return
    }

    // A model that is already resolved is used directly. Otherwise the subscription waits for the
    // model's first value within the lifetime.
    val compositeModel = deferredModel.model.valueOrNull
    if (compositeModel != null) {
      subscribe(compositeModel, project, file, compositeId, lifetime)
      return
    }

    deferredModel.model.adviseOnce(lifetime) { resolvedModel ->
      subscribe(resolvedModel, project, file, compositeId, lifetime)
    }
  }

  private fun subscribe(
    compositeModel: FileEditorCompositeModel,
    project: Project,
    file: VirtualFile,
    compositeId: RdFileEditorCompositeId,
    lifetime: Lifetime,
  ) {
    // Each backend open request is replayed on the EDT as a frontend openFile of the same file,
    // with its options copied from the request.
    compositeModel.openWithFocus.advise(lifetime) { request ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        val frontendFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
        // When the file is not yet selected, opening it causes a selection that the backend asked
        // for. Marking the composite keeps that selection from being reported back, and only when
        // selectAsCurrent is true. A file that is already selected gets no mark.
        if (frontendFileEditorManager.selectedFiles.none { it == file }) {
          FrontendFileEditorHost.getInstance(project.getFrontendProjectSession())
            .disallowSelectionPumping(
              compositeId,
              request.selectAsCurrent,
            )
        }

        // reuseOpen reuses an editor that is already open. openMode stays null when the request
        // carries none.
        frontendFileEditorManager.openFile(
          file = file,
          window = null,
          options = FileEditorOpenOptions(
            selectAsCurrent = request.selectAsCurrent,
            reuseOpen = true,
            requestFocus = request.requestFocus,
            openMode = request.openMode?.fromModel(),
            isSingletonEditorInWindow = request.isSingletonEditorInWindow,
            pin = request.isPinned,
            forceFocus = request.forceFocus,
          ),
        )
      }
    }
  }

  // Each model mode maps one-to-one. The when has no else, so a new model value fails to compile
  // until it is mapped here.
  private fun OpenModeModel.fromModel(): FileEditorManagerImpl.OpenMode {
    return when (this) {
      OpenModeModel.NEW_WINDOW -> FileEditorManagerImpl.OpenMode.NEW_WINDOW
      OpenModeModel.RIGHT_SPLIT -> FileEditorManagerImpl.OpenMode.RIGHT_SPLIT
      OpenModeModel.DEFAULT -> FileEditorManagerImpl.OpenMode.DEFAULT
    }
  }
}
