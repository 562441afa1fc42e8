package com.intellij.platform.frontend.split.connection.link

import com.intellij.platform.frontend.split.link.LinkConnectionHandling

import java.net.URI

/**
 * What a connection needs: the backend's link URL, the user, and the caller's failure handling.
 */
data class ConnectionFlowArguments(val url: URI, val userName: String, val handling: LinkConnectionHandling)
