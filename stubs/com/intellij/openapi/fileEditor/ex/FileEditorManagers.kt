// Stand-in for the IDE platform's editor manager and provider manager.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.util.concurrent.*

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

class FileEditorManagerEx(private val project: Project) {
  private val editors = ConcurrentHashMap<VirtualFile, FileEditorWithProvider>()
  val openRequests = CopyOnWriteArrayList<Pair<VirtualFile, FileEditorOpenOptions>>()

  @Volatile
  var selectedFiles = emptyList<VirtualFile>()
    private set

  fun getSelectedEditorWithProvider(file: VirtualFile) = editors[file]?.takeIf { file in selectedFiles }

  // The window is ignored, and every new editor comes from the text editor provider, whereas the
  // platform uses the providers that accept the file.
  fun openFile(file: VirtualFile, window: Any?, options: FileEditorOpenOptions): FileEditorWithProvider {
    openRequests += file to options
    val opened = editors[file]?.takeIf { options.reuseOpen } ?: TextEditorProvider.getInstance().let {
      FileEditorWithProvider(it.createEditor(project, file), it).also { editors[file] = it }
    }
    if (options.selectAsCurrent) selectedFiles = listOf(file)
    return opened
  }

  companion object {
    fun getInstanceEx(project: Project) = project.getService(FileEditorManagerEx::class.java)
  }
}

class FileEditorProviderManager {
  fun getProviderList(project: Project, file: VirtualFile) =
    (listOf(TextEditorProvider.getInstance()) + ApplicationManager.getApplication().extensions(FileEditorProvider::class.java)).filter { it.accept(project, file) }

  suspend fun getProvidersAsync(project: Project, file: VirtualFile) = getProviderList(project, file)

  companion object {
    fun getInstance() = ApplicationManager.getApplication().getService(FileEditorProviderManager::class.java)
  }
}
