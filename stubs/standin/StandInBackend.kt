// Stand-in for the backend process and its link endpoint.
package standin

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.toFrontendOwnedBackendMirrorPathOrNull
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.split.fileEditor.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.FrontendAppSession
import com.jetbrains.rdclient.fileEditors.openFileEditorModel

import java.io.IOException
import java.net.*
import java.nio.file.Path
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.io.path.readText

class StandInBackend(private val root: Path) : FrontendOwnedFileEditorBindingApi {
  val textRequests = CopyOnWriteArrayList<RdFileId>()
  val model = ProtocolModel { fileId -> text(fileId).also { textRequests += fileId } }
  val binds = CopyOnWriteArrayList<BindExistingFrontendEditorToBackendMirrorRequest>()
  val releases = LinkedBlockingQueue<ReleaseBackendMirrorEditorRequest>()
  val selections = CopyOnWriteArrayList<RdFileEditorId>()
  private val mirrorEditors = ConcurrentHashMap<String, FrontendOwnedFileEditorId>()
  private val nextCompositeId = AtomicInteger()

  init {
    model.fileEditorsModel.frontendOwnedEditorSelected.advise(Lifetime()) { selections += it }
  }

  fun connect(bindingApi: FrontendOwnedFileEditorBindingApi = this) = FrontendAppSession(model, bindingApi)

  override suspend fun bindExistingFrontendEditorToBackendMirror(request: BindExistingFrontendEditorToBackendMirrorRequest): BindExistingFrontendEditorToBackendMirrorResult {
    binds += request
    val mirrorPath = request.mirrorFile.toFrontendOwnedBackendMirrorPathOrNull() ?: return BindExistingFrontendEditorToBackendMirrorResult(null)
    return BindExistingFrontendEditorToBackendMirrorResult(mirrorEditors.computeIfAbsent(mirrorPath) {
      FrontendOwnedFileEditorId(nextCompositeId.incrementAndGet()).also {
        model.fileEditorsModel.backendDeferredComposites[RdFileEditorCompositeId(it.compositeId)] = DeferredCompositeModel().apply { model.set(FileEditorCompositeModel()) }
      }
    })
  }

  override suspend fun releaseBackendMirrorEditor(request: ReleaseBackendMirrorEditorRequest) {
    mirrorEditors.values.remove(request.mockedBackendEditorId)
    model.fileEditorsModel.backendDeferredComposites.remove(RdFileEditorCompositeId(request.mockedBackendEditorId.compositeId))
    releases += request
  }

  fun requestOpen(compositeId: RdFileEditorCompositeId, request: OpenWithFocusRequest) =
    model.fileEditorsModel.backendDeferredComposites[compositeId]?.model?.valueOrNull?.openWithFocus?.fire(request)

  suspend fun openTextEditor(session: ClientProjectSession, file: VirtualFile, fileId: RdFileId): FileEditorWithProvider {
    val editorId = RdFileEditorId(RdFileEditorCompositeId(nextCompositeId.incrementAndGet()), 0)
    model.textModels[editorId] = text(fileId)
    return openFileEditorModel(session, file, Lifetime(), TextFileEditorModel(editorId, FileEditorProviderModel("text-editor")))
  }

  private fun text(fileId: RdFileId) = root.resolve((fileId as RdFileIdOld).path).readText()
}

class LinkEndpoint : AutoCloseable {
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val connections = CopyOnWriteArrayList<Socket>()
  val userNames = LinkedBlockingQueue<String>()
  val url = URI("tcp", null, server.inetAddress.hostAddress, server.localPort, null, null, null)
  private val acceptor = thread(isDaemon = true) {
    while (true) {
      val socket = try { server.accept() } catch (e: IOException) { break }
      connections += socket
      thread(isDaemon = true) { socket.getInputStream().bufferedReader().readLine()?.let(userNames::add) }
    }
  }

  fun dropConnections() {
    connections.forEach { it.close() }
    connections.clear()
  }

  // The acceptor ends first, so a client that reconnects at once is refused.
  override fun close() {
    server.close()
    acceptor.join()
    dropConnections()
  }
}
