package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger

/**
 * Logger for FrontendOwnedFileEditorSplitBinderImpl.
 */
private val LOG = logger<FrontendOwnedFileEditorSplitBinderImpl>()
