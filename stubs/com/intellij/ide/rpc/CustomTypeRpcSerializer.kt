// Stand-in for the IDE platform's RPC of custom types.
package com.intellij.ide.rpc

import com.intellij.openapi.application.ApplicationManager

import kotlin.reflect.KClass

import fleet.openmap.SerializedValue

abstract class CustomTypeRpcSerializer<T : Any>(val type: KClass<T>) {
  abstract fun serialize(value: T): SerializedValue?

  abstract fun deserialize(serializedValue: SerializedValue): T?
}

@Suppress("UNCHECKED_CAST")
private fun <T : Any> serializerOf(type: KClass<T>) =
  ApplicationManager.getApplication().extensions(CustomTypeRpcSerializer::class.java).first { it.type == type } as CustomTypeRpcSerializer<T>

fun <T : Any> serializeRpcArgument(type: KClass<T>, value: T) = serializerOf(type).serialize(value)

fun <T : Any> deserializeRpcArgument(type: KClass<T>, value: SerializedValue) = serializerOf(type).deserialize(value)
