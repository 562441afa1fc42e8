// Stand-in for the IDE platform's disposables.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
