// Stand-in for the split mode's binding RPC API.
package com.intellij.platform.split.fileEditor

import com.intellij.openapi.fileEditor.impl.FrontendOwnedBackendMirrorFileDescriptor
import com.intellij.platform.project.ProjectId
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdclient.client.FrontendAppSession

data class FrontendOwnedFileEditorId(val compositeId: Int)

fun FrontendOwnedFileEditorId.toRdFileEditorId() = RdFileEditorId(RdFileEditorCompositeId(compositeId), 0)

data class BindExistingFrontendEditorToBackendMirrorRequest(val projectId: ProjectId, val mirrorFile: FrontendOwnedBackendMirrorFileDescriptor, val providerId: String)

data class BindExistingFrontendEditorToBackendMirrorResult(val mockedBackendEditorId: FrontendOwnedFileEditorId?)

data class ReleaseBackendMirrorEditorRequest(val projectId: ProjectId, val mockedBackendEditorId: FrontendOwnedFileEditorId)

interface FrontendOwnedFileEditorBindingApi {
  suspend fun bindExistingFrontendEditorToBackendMirror(request: BindExistingFrontendEditorToBackendMirrorRequest): BindExistingFrontendEditorToBackendMirrorResult

  suspend fun releaseBackendMirrorEditor(request: ReleaseBackendMirrorEditorRequest)

  companion object {
    suspend fun getInstance() = FrontendAppSession.current?.bindingApi ?: error("No backend connected")
  }
}
