// Stand-in for the client core's sessions with the backend.
package com.jetbrains.rdclient.client

import com.intellij.openapi.client.*
import com.intellij.openapi.project.*
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorBindingApi
import com.jetbrains.rd.ide.model.ProtocolModel

import java.util.concurrent.ConcurrentHashMap

class FrontendAppSession(val protocolModel: ProtocolModel, val bindingApi: FrontendOwnedFileEditorBindingApi) : ClientAppSession() {
  init {
    current = this
  }

  fun openProject(name: String) = Project(name).also {
    projectSessions[it] = ClientProjectSession(it, this)
    ProjectManager.openProjects += it
  }

  companion object {
    @Volatile
    var current: FrontendAppSession? = null
      private set
  }
}

private val projectSessions = ConcurrentHashMap<Project, ClientProjectSession>()

fun Project.getFrontendProjectSession() = projectSessions.getValue(this)

fun ClientProjectSession.getProtocolModel() = (appSession as FrontendAppSession).protocolModel
