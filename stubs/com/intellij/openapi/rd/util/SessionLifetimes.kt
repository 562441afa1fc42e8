// Stand-in for the IDE platform's session lifetimes.
package com.intellij.openapi.rd.util

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime

val ClientProjectSession.lifetime: Lifetime get() = sessionLifetime
