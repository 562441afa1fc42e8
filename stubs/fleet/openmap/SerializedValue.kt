// Stand-in for the RPC framework's serialized value, as JSON.
package fleet.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class SerializedValue private constructor(val json: String) {
  operator fun <T> get(serializer: KSerializer<T>) = Json.decodeFromString(serializer, json)

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>) = SerializedValue(Json.encodeToString(serializer, value))
  }
}
