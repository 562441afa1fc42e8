// Stand-in for the IDE platform's disposable lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

fun Disposable.createLifetime(): Lifetime = Lifetime().also { lifetime -> Disposer.register(this) { lifetime.terminate() } }
