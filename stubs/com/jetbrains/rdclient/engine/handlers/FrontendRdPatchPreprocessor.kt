// Stand-in for the client core's patch engine.
package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch

interface FrontendRdPatchPreprocessor {
  suspend fun prepare(session: ClientAppSession, patches: List<RdPatch>)
}

suspend fun preparePatches(session: ClientAppSession, patches: List<RdPatch>) =
  ApplicationManager.getApplication().extensions(FrontendRdPatchPreprocessor::class.java).forEach { it.prepare(session, patches) }
