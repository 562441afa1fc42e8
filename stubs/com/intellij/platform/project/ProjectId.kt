// Stand-in for the IDE platform's project ids.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val value: String)

fun Project.projectId() = ProjectId(name)
