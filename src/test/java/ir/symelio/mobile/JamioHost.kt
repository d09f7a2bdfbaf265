package ir.symelio.mobile

import android.app.Application
import android.media.MediaMetadata
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

// The host for the example and the tests: it plays React Native's JS side and native bridge, no more.

/** Maps without React Native's native library, which can't load here. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** The app's JS side: prints and keeps each event that the module emits. */
class JsHost(app: Application) : BridgeReactContext(app) {
  val events = mutableListOf<Pair<String, Any?>>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      println("JS event $eventName: $data")
      events.add(eventName to data)
    }
  }

  override fun hasActiveReactInstance() = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

  /** Registers the package as the app's host does and gives its `JamioMedia` module. */
  fun loadModule() =
    JamioMediaPackage().createNativeModules(this).single { it.name == "JamioMedia" } as JamioMediaModule

  /** A promise from JS whose resolved value is printed and kept. */
  fun promise(method: String, results: MutableList<Any?> = mutableListOf()) = PromiseImpl(
    { args -> println("JS $method resolved: ${args.firstOrNull()}"); results.add(args.firstOrNull()) },
    { args -> println("JS $method rejected: ${args.toList()}") },
  )
}

// The device, where Robolectric's stock shadows lack it: an equalizer level range, bass strength
// support, and the session's state.

private fun ints(vararg values: Int): ByteBuffer =
  ByteBuffer.allocate(4 * values.size).order(ByteOrder.nativeOrder()).apply { values.forEach { putInt(it) }; flip() }

@Implements(Equalizer::class)
class ShadowDeviceEqualizer : ShadowEqualizer() {
  override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
    if (parameter == ints(Equalizer.PARAM_LEVEL_RANGE)) {
      Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(-1500).putShort(1500).flip())
    } else {
      super.getDefaultParameter(parameter)
    }
}

@Implements(BassBoost::class)
class ShadowDeviceBassBoost : ShadowAudioEffect() {
  override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
    if (parameter == ints(BassBoost.PARAM_STRENGTH_SUPPORTED)) Optional.of(ints(1)) else super.getDefaultParameter(parameter)
}

@Implements(MediaSession::class)
class ShadowDeviceMediaSession : ShadowMediaSession() {
  var sessionCallback: MediaSession.Callback? = null
  var sessionMetadata: MediaMetadata? = null
  var sessionState: PlaybackState? = null

  @Implementation fun setCallback(callback: MediaSession.Callback?) { sessionCallback = callback }
  @Implementation fun setMetadata(metadata: MediaMetadata?) { sessionMetadata = metadata }
  @Implementation fun setPlaybackState(state: PlaybackState?) { sessionState = state }
}
