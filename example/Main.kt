// The start: plays the host and runs each job once on the files named on the command line.
package example

import com.intellij.ide.rpc.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.*
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.link.*
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorBindingApi
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.engine.handlers.preparePatches
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

import java.nio.file.Path
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.*

import standin.*

// The host's part: a project opened over a stand-in backend that owns the files under root.
class Frontend(val root: Path, bindingApi: FrontendOwnedFileEditorBindingApi? = null) {
  val backend = StandInBackend(root)
  val appSession = backend.connect(bindingApi ?: backend)
  val project = appSession.openProject("project")
  val editors = FileEditorManagerEx.getInstanceEx(project)
  val binder = project.service<FrontendOwnedFileEditorSplitBinder>()

  // Opening with reuseOpen makes a repeated call for the same file return the editor already open,
  // not a new one. That editor is then bound to the mirror path and returned with whether the bind
  // succeeded.
  suspend fun openAndBind(file: VirtualFile, mirrorPath: String?) = editors.openFile(file, null, FileEditorOpenOptions(reuseOpen = true)).let { (editor, provider) ->
    editor to binder.tryBindExistingFrontendEditorToBackendMirror(project, file, provider, editor, FrontendOwnedBackendMirrorFileDescriptor(mirrorPath))
  }
}

// Another plug-in's editor of one file, around a text editor it creates inside.
class PreviewEditor(val textEditor: TextEditor) : FileEditor

/**
 * Claims only the one file it was made for, and hides the default editor, the policy under which
 * it may replace a backend text editor.
 */
class PreviewEditorProvider(private val previewed: VirtualFile) : AsyncFileEditorProvider {
  override val editorTypeId = "preview"
  override val policy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  override fun accept(project: Project, file: VirtualFile) = file == previewed

  /**
   * The given document goes to the inner text editor, so when the replacement passes the backend's
   * document, the preview shows backend text.
   */
  override suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope) =
    PreviewEditor(TextEditorProvider.getInstance().createFileEditor(project, file, document, editorCoroutineScope))
}

fun main(args: Array<String>) = runBlocking {
  val frontend = Frontend(Path.of(""))
  // Each argument becomes a path under the file protocol; files[0] and files[1] are used below, so
  // at least two arguments are needed.
  val fileIds = args.map { RdFileIdOld("file", it) }
  val files = fileIds.map { ThinClientVirtualFileManager.getInstance().getVirtualFile(it) }
  // An in-memory frontend file named like the first backend file, with empty content, which is
  // bound to the mirror path below.
  val owned = LightVirtualFile(files[0].name, "")
  val mirror = "mirror/${owned.name}"
  val (editor, bound) = frontend.openAndBind(owned, mirror)
  println("1 bind $owned: $bound, id ${FrontendFileEditorHost.getFileEditorId(editor)}, backend got selection ${frontend.backend.selections}")
  println("2 lookup: ${FrontendOwnedFileEditorSplitBinder.findFrontendFileForBackendMirror(mirror)}, ${FrontendOwnedFileEditorSplitBinder.findBackendMirrorForFrontendFile(owned)}")
  // The !! holds for owned only because it is bound; an unbound in-memory file serializes to null.
  val sent = listOf(files[0], owned).map { serializeRpcArgument(VirtualFile::class, it)!! }
  println("3 rpc: ${sent.map { it.json }} -> ${sent.map { deserializeRpcArgument(VirtualFile::class, it) }}")

  // Registered before the backend opens files[1], so the preview provider is there to replace that
  // file's text editor.
  ApplicationManager.getApplication().registerExtension(FileEditorProvider::class.java, PreviewEditorProvider(files[1]))
  val (replacement, provider) = frontend.backend.openTextEditor(frontend.project.getFrontendProjectSession(), files[1], fileIds[1])
  println("4 replacement: ${replacement.javaClass.simpleName} by ${provider.editorTypeId}")
  println("5 its text editor: ${(replacement as PreviewEditor).textEditor.document.text.length} chars of the backend text model")
  val commands = fileIds.map { RdCmdItem(RdCmdDescriptor(RdDocGroupId(it))) }
  // One document command per file makes the patch load each file's text from the backend before it
  // applies.
  preparePatches(frontend.appSession, listOf(RdPatch(commands, commands)))
  println("6 preload: backend served ${frontend.backend.textRequests}, files hold ${files.map { it.contentsToByteArray().size }} bytes")

  LinkEndpoint().use { endpoint ->
    val handling = object : LinkConnectionHandling {
      // The loop calls this and then retries at once, so a refused endpoint prints one line per
      // attempt.
      override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean) = println("7 failed: $e")
      override fun terminate() = println("7 terminated")
    }
    // connect returns only when cancelled, because the loop never ends by itself; it therefore
    // runs in its own coroutine and is cancelled below.
    val connection = launch(Dispatchers.Default) { ConnectionFlowManager.getInstance().connect(ConnectionFlowArguments(endpoint.url, "user", handling)) }
    // The loop writes the user name first; poll gives null if nothing arrives within five seconds.
    println("7 connect: ${endpoint.url} got user ${endpoint.userNames.poll(5, TimeUnit.SECONDS)}")
    connection.cancelAndJoin()
  }
}
