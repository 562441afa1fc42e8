package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

private val LOG = logger<FrontendFileEditorHost>()

/**
 * Must run off the UI thread, as the annotation requires.
 */
@RequiresBackgroundThread
internal fun DeferredCompositeModel.toDeferred(lifetime: Lifetime): Deferred<FileEditorCompositeModel> {
  val deferred = CompletableDeferred<FileEditorCompositeModel>()
  // Completes with the first value the model receives; if the lifetime ends before that, the
  // deferred never completes.
  model.adviseOnce(lifetime) {
    deferred.complete(it)
  }
  return deferred
}

internal fun FileEditorWithProvider.withFileEditorId(fileEditorId: RdFileEditorId, editorLifetime: Lifetime): FileEditorWithProvider {
  // If the editor lifetime has already ended, no id is set and no reset handler is registered.
  editorLifetime.executeIfAlive {
    LOG.trace { "withFileEditorId: $fileEditorId for $fileEditor" }
    FrontendFileEditorHost.setFileEditorId(fileEditor, fileEditorId)
    // Clears the id when the editor lifetime ends, so the editor does not keep a stale id.
    editorLifetime.onTermination {
      LOG.trace { "withFileEditorId: reset for $fileEditor" }
      FrontendFileEditorHost.setFileEditorId(fileEditor, null)
    }
  }
  return this
}
