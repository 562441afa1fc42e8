// Stand-in for the client core's text control host.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rdclient.client.FrontendAppSession

import java.util.concurrent.ConcurrentHashMap

class FrontendTextControl(val document: Document)

class FrontendTextControlHost(private val session: ClientAppSession) {
  private val textControls = ConcurrentHashMap<RdFileEditorId, FrontendTextControl>()

  fun getTextModelDeferred(editorId: RdFileEditorId): FrontendTextControl = textControls.computeIfAbsent(editorId) {
    FrontendTextControl(Document((session as FrontendAppSession).protocolModel.textModels.getValue(editorId)))
  }
}
