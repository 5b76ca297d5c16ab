// Part of the host stand-in (see HostMain.kt): React Native's native maps keep their entries in the
// native bridge library (libreactnativejni), which cannot load on the JVM. Under the host a
// WritableNativeMap, such as Arguments.makeNativeMap builds, keeps them in a Java map instead.
package com.priritix.agent.host

import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** Loading the bridge library is all that staticInit does; there is none to load here. */
@Implements(ReactBridge::class, isInAndroidSdk = false)
class ShadowReactBridge {
  companion object {
    @JvmStatic
    @Implementation
    fun staticInit() = Unit
  }
}

@Implements(ReadableNativeMap::class, isInAndroidSdk = false)
open class ShadowReadableNativeMap {
  val entries = LinkedHashMap<String, Any?>()

  @Implementation
  protected fun importKeys(): Array<String> = entries.keys.toTypedArray()

  @Implementation
  protected fun importValues(): Array<Any?> = entries.values.toTypedArray()

  @Implementation
  protected fun importTypes(): Array<Any?> = entries.values.map { value ->
    when (value) {
      null -> ReadableType.Null
      is Boolean -> ReadableType.Boolean
      is Number -> ReadableType.Number
      is String -> ReadableType.String
      is ReadableMap -> ReadableType.Map
      else -> ReadableType.Array
    }
  }.toTypedArray()
}

@Implements(WritableNativeMap::class, isInAndroidSdk = false)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation
  fun putBoolean(key: String, value: Boolean) = entries.set(key, value)

  @Implementation
  fun putDouble(key: String, value: Double) = entries.set(key, value)

  // Numbers cross the bridge as doubles.
  @Implementation
  fun putInt(key: String, value: Int) = entries.set(key, value.toDouble())

  @Implementation
  fun putLong(key: String, value: Long) = entries.set(key, value.toDouble())

  @Implementation
  fun putNull(key: String) = entries.set(key, null)

  @Implementation
  fun putString(key: String, value: String?) = entries.set(key, value)

  @Implementation
  protected fun putNativeMap(key: String, value: ReadableNativeMap?) = entries.set(key, value)

  @Implementation
  protected fun mergeNativeMap(source: ReadableNativeMap) {
    entries.putAll(Shadow.extract<ShadowReadableNativeMap>(source).entries)
  }
}
