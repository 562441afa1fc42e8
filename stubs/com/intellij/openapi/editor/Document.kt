// Stand-in for the IDE platform's document.
package com.intellij.openapi.editor

class Document(var text: String)
