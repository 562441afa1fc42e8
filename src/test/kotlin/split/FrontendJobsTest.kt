package split

import com.intellij.ide.rpc.*
import com.intellij.openapi.application.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.impl.*
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.*
import com.intellij.platform.split.fileEditor.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.engine.handlers.preparePatches
import com.jetbrains.rdclient.fileEditors.*
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.fileEditors.*
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

import java.util.concurrent.TimeUnit
import java.util.logging.*
import kotlin.io.path.*

import kotlinx.coroutines.*

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import example.*

class FrontendJobsTest {
  private val frontend = Frontend(createTempDirectory()).apply { root.resolve("b.txt").writeText("backend text") }
  private val fileId = RdFileIdOld("file", "${frontend.root}/b.txt")
  private val manager = ThinClientVirtualFileManager.getInstance()
  // The shared manager makes this object once per id, and it stays empty until something loads it
  // from the backend.
  private val file = manager.getVirtualFile(fileId)
  private val application = ApplicationManager.getApplication()

  @Test
  fun `binds a frontend-owned editor to its backend mirror`() = runBlocking {
    val owned = LightVirtualFile("a.txt", "a")
    val (editor, bound) = frontend.openAndBind(owned, "mirror/a.txt")
    // The id exists only while the editor is bound; after disposal it is expected to be null.
    val editorId = FrontendFileEditorHost.getFileEditorId(editor)!!
    assertTrue(bound)
    assertEquals(owned, FrontendOwnedFileEditorSplitBinder.findFrontendFileForBackendMirror("mirror/a.txt"))
    assertEquals("mirror/a.txt", FrontendOwnedFileEditorSplitBinder.findBackendMirrorForFrontendFile(owned))
    assertEquals(listOf(editorId), frontend.backend.selections)
    // Binding again adds no second subscription and no second release.
    assertTrue(frontend.openAndBind(owned, "mirror/a.txt").second)
    frontend.editors.openFile(LightVirtualFile("other.txt", ""), null, FileEditorOpenOptions())
    frontend.backend.requestOpen(editorId.compositeId, OpenWithFocusRequest(true, false, OpenModeModel.RIGHT_SPLIT, true, false, true))
    // The stub EDT is one thread that runs tasks in order, so waiting for this empty block lets
    // any EDT work queued before it finish first.
    withContext(Dispatchers.EDT) {}
    // Expected: select and reuse, no plain focus, right split, singleton in its window, not
    // pinned, forced focus.
    val options = FileEditorOpenOptions(true, true, false, FileEditorManagerImpl.OpenMode.RIGHT_SPLIT, true, false, true)
    // Three requests came before: both binds and the open of other.txt, so drop(3) leaves only the
    // open the backend caused.
    assertEquals(listOf(owned to options), frontend.editors.openRequests.drop(3))
    // The selection that the backend's request caused is not reported back.
    assertTrue(frontend.openAndBind(owned, "mirror/a.txt").second)
    assertEquals(listOf(editorId, editorId), frontend.backend.selections)
    // Disposing releases the mirror editor; the empty second poll shows that three binds led to
    // one release only.
    Disposer.dispose(editor)
    assertEquals(editorId.compositeId.id, frontend.backend.releases.poll(5, TimeUnit.SECONDS)?.mockedBackendEditorId?.compositeId)
    assertNull(FrontendFileEditorHost.getFileEditorId(editor))
    assertNull(frontend.backend.releases.poll(200, TimeUnit.MILLISECONDS))
  }

  @Test
  fun `binding falls back to a frontend-only editor`() = runBlocking {
    // With the binding flag off, the bind reports false and the backend is expected to receive no
    // bind call.
    Registry.setValue("rdct.frontend.owned.file.editor.binding.enabled", false)
    assertFalse(frontend.openAndBind(LightVirtualFile("off.txt", ""), "mirror/off.txt").second)
    Registry.setValue("rdct.frontend.owned.file.editor.binding.enabled", null)
    assertTrue(frontend.backend.binds.isEmpty())
    assertFalse(frontend.openAndBind(LightVirtualFile("unmapped.txt", ""), null).second)

    val invalid = LightVirtualFile("invalid.txt", "")
    assertTrue(frontend.openAndBind(invalid, "mirror/invalid.txt").second)
    // Once a lookup has seen the file invalid, the mapping is expected to be gone; making the file
    // valid again does not restore the lookup by mirror path.
    invalid.isValid = false
    assertNull(frontend.binder.findBackendMirrorForFrontendFile(invalid))
    invalid.isValid = true
    assertNull(frontend.binder.findFrontendFileForBackendMirror("mirror/invalid.txt"))

    // Both binding calls throw, yet the bind only reports false and the file stays mapped to its
    // mirror path.
    val failing = Frontend(frontend.root, object : FrontendOwnedFileEditorBindingApi {
      override suspend fun bindExistingFrontendEditorToBackendMirror(request: BindExistingFrontendEditorToBackendMirrorRequest) = error("backend gone")
      override suspend fun releaseBackendMirrorEditor(request: ReleaseBackendMirrorEditorRequest) = error("backend gone")
    })
    val kept = LightVirtualFile("kept.txt", "")
    assertFalse(failing.openAndBind(kept, "mirror/kept.txt").second)
    assertEquals(kept, failing.binder.findFrontendFileForBackendMirror("mirror/kept.txt"))
  }

  @Test
  fun `replaces a backend text editor by a native frontend editor`() = runBlocking {
    val provider = PreviewEditorProvider(file)
    application.registerExtension(FileEditorProvider::class.java, provider)
    val (editor, editorProvider) = frontend.backend.openTextEditor(frontend.project.getFrontendProjectSession(), file, fileId)
    assertSame(provider, editorProvider)
    // The preview's inner editor shows the backend's text, while the file itself has loaded
    // nothing.
    assertEquals("backend text", (editor as PreviewEditor).textEditor.document.text)
    // Outside the replacement, the text editor is built on the file's own content, not loaded yet.
    assertEquals("", TextEditorProvider.getInstance().createEditor(frontend.project, file).document.text)
  }

  @Test
  fun `only an async provider that hides the backend editor replaces it`() = runBlocking {
    val warnings = java.io.ByteArrayOutputStream()
    val handler = StreamHandler(warnings, java.util.logging.SimpleFormatter())
    // The stub logger is named by the plain class name, so this handler sees the support's
    // warnings.
    Logger.getLogger(NativeFrontendFileEditorSupport::class.java.name).addHandler(handler)
    val notHiding = object : AsyncFileEditorProvider by PreviewEditorProvider(file) {
      override val policy = FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR
    }
    val syncOnly = object : FileEditorProvider {
      override val editorTypeId = "sync"
      override val policy = FileEditorPolicy.HIDE_OTHER_EDITORS
      override fun accept(project: Project, file: VirtualFile) = true
    }
    // No candidate qualifies. The last two are each rejected with a warning: notHiding for its
    // policy and syncOnly for lacking async creation.
    assertNull(findSuitableNativeFrontendEditorProvider(listOf(TextEditorProvider.getInstance(), FrontendFileEditorProvider("preview"), notHiding, syncOnly), "text-editor", file))
    handler.flush()
    assertEquals(listOf("unsupported policy", "sync-only"), Regex("unsupported policy|sync-only").findAll(warnings.toString()).map { it.value }.toList())

    val support = application.extensions(AsyncFrontendFileEditorModelHandler::class.java).single()
    val model = TextFileEditorModel(RdFileEditorId(RdFileEditorCompositeId(-1), 0), FileEditorProviderModel("text-editor"))
    // The backend's text for this editor model, which the fallback editor is expected to show.
    frontend.backend.model.textModels[model.editorId] = "backend text"
    application.registerExtension(FileEditorProvider::class.java, notHiding)
    // So far only the non-hiding provider accepts this file, so the handler declines it and the
    // async call falls back to a text editor.
    assertFalse(support.accept(frontend.project, file, model))
    val fallback = support.createEditorWithProviderAsync(frontend.project.getFrontendProjectSession(), file, Lifetime(), model)
    assertEquals("backend text", (fallback.fileEditor as TextEditor).document.text)

    application.registerExtension(FileEditorProvider::class.java, PreviewEditorProvider(file))
    // With substitution off, even the hiding async provider is declined; once the flag is reset,
    // it is accepted.
    Registry.setValue("rdct.frontend.file.editor.provider.substitution.enabled", false)
    assertFalse(support.accept(frontend.project, file, model))
    Registry.setValue("rdct.frontend.file.editor.provider.substitution.enabled", null)
    assertTrue(support.accept(frontend.project, file, model))
    // The blocking call is expected to give a plain text editor on the backend text, not the
    // preview.
    val blocking = support.createEditorWithProvider(frontend.project, Lifetime(), file, model)
    assertEquals("backend text", (blocking.fileEditor as TextEditor).document.text)
  }

  @Test
  fun `sends virtual files over RPC by id or as a backend mirror`() = runBlocking {
    val thinClientFile = manager.getVirtualFile(RdFileIdOld("file", "${frontend.root}/c.txt"))
    // The round trip gives the same object, as the manager keeps one file per id.
    assertSame(thinClientFile, deserializeRpcArgument(VirtualFile::class, serializeRpcArgument(VirtualFile::class, thinClientFile)!!))

    val owned = LightVirtualFile("d.txt", "d")
    frontend.openAndBind(owned, "${frontend.root}/mirror/d.txt")
    val sent = serializeRpcArgument(VirtualFile::class, owned)!!
    assertSame(owned, deserializeRpcArgument(VirtualFile::class, sent))
    // An unbound in-memory file has no mirror to send, so it serializes to null.
    assertNull(serializeRpcArgument(VirtualFile::class, LightVirtualFile("e.txt", "e")))
    owned.isValid = false
    // A file made invalid after sending no longer resolves.
    assertNull(deserializeRpcArgument(VirtualFile::class, sent))
  }

  @Test
  fun `loads each document's content once before patches apply`() = runBlocking {
    val (g, h) = listOf("g", "h").map { name ->
      frontend.root.resolve(name).writeText(name)
      RdFileIdOld("file", "${frontend.root}/$name")
    }
    fun command(groupId: RdGroupId) = RdCmdItem(RdCmdDescriptor(groupId))
    // g appears twice and h once, beside an item that is not a command and a command whose group
    // is not a document.
    val patch = RdPatch(listOf(command(RdDocGroupId(g)), object : RdPatchItem {}), listOf(command(object : RdGroupId {}), command(RdDocGroupId(h)), command(RdDocGroupId(g))))
    preparePatches(frontend.appSession, listOf(patch))
    preparePatches(frontend.appSession, listOf(patch))
    // Across both preparations, the backend is asked once per document, in first-seen order.
    assertEquals(listOf(g, h), frontend.backend.textRequests)
    assertEquals("h", String(manager.getVirtualFile(h).contentsToByteArray()))
  }
}
