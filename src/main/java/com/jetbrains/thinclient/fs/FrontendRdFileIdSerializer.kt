package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdOld

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a file id as its url, protocol://path.
 */
object FrontendRdFileIdSerializer : KSerializer<RdFileId> {
  override val descriptor = PrimitiveSerialDescriptor("RdFileId", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: RdFileId) {
    // Only an RdFileIdOld carries the protocol and path written here, so any other RdFileId fails
    // this cast.
    val fileId = value as RdFileIdOld
    encoder.encodeString("${fileId.protocol}://${fileId.path}")
  }

  override fun deserialize(decoder: Decoder): RdFileId {
    val (protocol, path) = decoder.decodeString().split("://", limit = 2)
    return RdFileIdOld(protocol, path)
  }
}
