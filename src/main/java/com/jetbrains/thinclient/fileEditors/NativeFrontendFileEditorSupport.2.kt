package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorProvider

private val LOG = Logger.getInstance(NativeFrontendFileEditorSupport::class.java)

/**
 * True when at least one provider could replace the backend text editor: async, with a hiding
 * policy, and not itself the backend's own editor type or a frontend wrapper.
 */
fun hasSuitableNativeFrontendEditorProvider(
  providers: List<FileEditorProvider>,
  backendProviderId: String,
): Boolean = providers.any { isSuitableNativeFrontendEditorProvider(it, backendProviderId) }

fun findSuitableNativeFrontendEditorProvider(
  providers: List<FileEditorProvider>,
  backendProviderId: String,
  file: VirtualFile,
): AsyncFileEditorProvider? =
  providers.firstNotNullOfOrNull { provider ->
    when {
      // A provider matching the backend editor type, or a frontend wrapper, is skipped silently;
      // only real candidates with an unusable policy or sync API are logged.
      hasMatchingBackendTextEditor(provider, backendProviderId) -> null
      !provider.policy.replacesBackendTextEditor -> {
        LOG.warn(
          "Frontend file editor provider ${provider.descriptor()} for ${file.url} has " +
          "unsupported policy ${provider.policy}; only HIDE_DEFAULT_EDITOR and " +
          "HIDE_OTHER_EDITORS can replace a backend text editor in split frontend"
        )
        null
      }
      // Checked after the policy, so a provider failing both is warned about its policy only.
      provider !is AsyncFileEditorProvider -> {
        LOG.warn(
          "Frontend file editor provider ${provider.descriptor()} for ${file.url} is " +
          "sync-only and cannot replace a backend text editor in split frontend"
        )
        null
      }
      else -> provider
    }
  }

/**
 * Same checks as the search below, without logging, so the existence check stays quiet.
 */
private fun isSuitableNativeFrontendEditorProvider(
  provider: FileEditorProvider,
  backendProviderId: String,
): Boolean =
  provider is AsyncFileEditorProvider &&
  provider.policy.replacesBackendTextEditor &&
  !hasMatchingBackendTextEditor(provider, backendProviderId)

private fun hasMatchingBackendTextEditor(
  provider: FileEditorProvider,
  backendProviderId: String,
): Boolean =
  provider.editorTypeId == backendProviderId ||
  provider is FrontendFileEditorProvider

private fun FileEditorProvider.descriptor(): String =
  "${javaClass.name}(${editorTypeId})"

/**
 * Only these two policies hide the backend text editor; other policies would leave it beside the
 * frontend one.
 */
private val FileEditorPolicy.replacesBackendTextEditor: Boolean
  get() = this == FileEditorPolicy.HIDE_DEFAULT_EDITOR || this == FileEditorPolicy.HIDE_OTHER_EDITORS
