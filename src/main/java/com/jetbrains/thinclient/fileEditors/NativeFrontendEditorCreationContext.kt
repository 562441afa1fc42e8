package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.diagnostic.logger

/**
 * Logger for NativeFrontendEditorCreationContext.
 */
private val LOG = logger<NativeFrontendEditorCreationContext>()
