/*
 * Keeps two kinds of editor state for the split frontend. The first is a map, shared by all
 * projects, from each frontend FileEditor to its backend RdFileEditorId. The second is a
 * per-project set of composites whose next selection must not be reported to the backend.
 * withFileEditorId fills the map for as long as an editor's lifetime is alive and clears it when
 * that lifetime ends. disallowSelectionPumping marks a composite, and
 * sendFrontendOwnedEditorSelection consumes that mark once before it fires selections again.
 * toDeferred turns a deferred composite model into a coroutine Deferred.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

private val LOG = logger<FrontendFileEditorHost>()

/**
 * The file editor host of a frontend project session: backend editor ids and reported selections.
 */
class FrontendFileEditorHost(private val project: Project) {
  // Composites whose next selection a backend open request caused, so it is not reported back.
  private val compositesWithoutSelectionPumping = ConcurrentHashMap.newKeySet<RdFileEditorCompositeId>()

  // remove returns true only if the composite was marked. One marked selection is therefore
  // swallowed, and the mark is gone for the next selection. Unmarked selections go out on the
  // frontendOwnedEditorSelected signal.
  fun sendFrontendOwnedEditorSelection(editorId: RdFileEditorId) {
    if (compositesWithoutSelectionPumping.remove(editorId.compositeId)) {
      LOG.trace { "sendFrontendOwnedEditorSelection: skipped for $editorId" }
      return
    }
    project.getFrontendProjectSession().getProtocolModel().fileEditorsModel.frontendOwnedEditorSelected.fire(editorId)
  }

  // Only a request that selects as current sets the mark, and a request with selectAsCurrent false
  // changes nothing. Marking a composite twice still leaves a single mark, because the set holds
  // no duplicates, so only one selection is skipped.
  fun disallowSelectionPumping(compositeId: RdFileEditorCompositeId, selectAsCurrent: Boolean) {
    if (selectAsCurrent) {
      compositesWithoutSelectionPumping.add(compositeId)
    }
  }

  companion object {
    /**
     * The map is weakly keyed, so an editor that is no longer referenced elsewhere drops out
     * without a reset. The synchronized wrapper makes each single get, put or remove atomic.
     */
    private val fileEditorIds = Collections.synchronizedMap(WeakHashMap<FileEditor, RdFileEditorId>())

    fun getInstance(session: ClientProjectSession): FrontendFileEditorHost = session.project.service()

    fun getFileEditorId(editor: FileEditor): RdFileEditorId? = fileEditorIds[editor]

    fun setFileEditorId(editor: FileEditor, id: RdFileEditorId?) {
      // A null id removes the entry rather than storing null, so getFileEditorId returns null both
      // for editors that were never registered and for editors that were reset.
      if (id == null) fileEditorIds.remove(editor) else fileEditorIds[editor] = id
    }
  }
}

@RequiresBackgroundThread
internal fun DeferredCompositeModel.toDeferred(lifetime: Lifetime): Deferred<FileEditorCompositeModel> {
  // This completes with the first value the model yields within the lifetime. If the lifetime ends
  // first, it never completes, and an awaiting caller stays suspended until it is cancelled.
  val deferred = CompletableDeferred<FileEditorCompositeModel>()
  model.adviseOnce(lifetime) {
    deferred.complete(it)
  }
  return deferred
}

internal fun FileEditorWithProvider.withFileEditorId(fileEditorId: RdFileEditorId, editorLifetime: Lifetime): FileEditorWithProvider {
  // On a lifetime that has already ended, nothing is registered, so no reset handler is attached
  // for an id that was never set.
  editorLifetime.executeIfAlive {
    LOG.trace { "withFileEditorId: $fileEditorId for $fileEditor" }
    FrontendFileEditorHost.setFileEditorId(fileEditor, fileEditorId)
    editorLifetime.onTermination {
      LOG.trace { "withFileEditorId: reset for $fileEditor" }
      FrontendFileEditorHost.setFileEditorId(fileEditor, null)
    }
  }
  // The receiver is returned unchanged so the call can be chained.
  return this
}
