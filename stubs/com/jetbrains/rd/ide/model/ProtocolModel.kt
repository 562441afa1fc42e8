// Stand-in for the protocol model both sides share.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.*

import java.util.concurrent.ConcurrentHashMap

class ProtocolModel(val fileText: suspend (RdFileId) -> String) {
  internal val fileEditors = FileEditorsModel()
  val textModels = ConcurrentHashMap<RdFileEditorId, String>()
}

val ProtocolModel.fileEditorsModel get() = fileEditors

class FileEditorsModel {
  val backendDeferredComposites = ViewableMap<RdFileEditorCompositeId, DeferredCompositeModel>()
  val frontendOwnedEditorSelected = Signal<RdFileEditorId>()
}

class DeferredCompositeModel {
  val model = OptProperty<FileEditorCompositeModel>()
}

class FileEditorCompositeModel {
  val openWithFocus = Signal<OpenWithFocusRequest>()
}

data class OpenWithFocusRequest(
  val selectAsCurrent: Boolean, val requestFocus: Boolean, val openMode: OpenModeModel?,
  val isSingletonEditorInWindow: Boolean, val isPinned: Boolean, val forceFocus: Boolean,
)

enum class OpenModeModel { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

data class RdFileEditorCompositeId(val id: Int)

data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val index: Int)

sealed class RdFileId

data class RdFileIdOld(val protocol: String, val path: String) : RdFileId() {
  override fun toString() = "$protocol://$path"
}

data class FileEditorProviderModel(val providerId: String)

open class FileEditorModel(val editorId: RdFileEditorId, val provider: FileEditorProviderModel)

class TextFileEditorModel(editorId: RdFileEditorId, provider: FileEditorProviderModel) : FileEditorModel(editorId, provider)

class RdPatch(val changes: List<RdPatchItem>, val features: List<RdPatchItem>)

interface RdPatchItem

class RdCmdItem(val descriptor: RdCmdDescriptor) : RdPatchItem

class RdCmdDescriptor(val groupId: RdGroupId)

interface RdGroupId

data class RdDocGroupId(val fileId: RdFileId) : RdGroupId
