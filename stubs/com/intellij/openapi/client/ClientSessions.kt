// Stand-in for the IDE platform's client sessions.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

open class ClientAppSession : ComponentManagerEx(null)

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) {
  internal val sessionLifetime = Lifetime()
}
