// Stand-in for the IDE platform's projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerEx

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Project is an interface in the platform, not a class made from a name.
 */
class Project(val name: String) : ComponentManagerEx("projectService")

object ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()
}
