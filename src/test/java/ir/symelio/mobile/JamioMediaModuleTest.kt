/*
 * Checks JamioMediaModule under Robolectric by calling its bridge methods. Results are read from
 * the device shadows, the JS host's recorded events and promises, and private fields fetched by
 * reflection. JUnit builds a new instance for each test, so each test has its own host and module.
 * Cover loads run on the module's executor, so tests that pass a cover either wait for it or hold
 * it with whileCoverLoads before asserting.
 */
package ir.symelio.mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.session.PlaybackState
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.matches
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(
  shadows = [
    ShadowArguments::class, ShadowDeviceMediaSession::class, ShadowDeviceEqualizer::class, ShadowDeviceBassBoost::class,
  ],
)
class JamioMediaModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsHost(app)
  private val media = js.loadModule()

  /**
   * The name must match a field of the module, or the lookup fails at run time.
   */
  private fun <T> field(name: String): T = ReflectionHelpers.getField(media, name)
  /**
   * The shadow keeps the last callback, metadata and playback state that the module set.
   */
  private fun session() = Shadow.extract<ShadowDeviceMediaSession>(field("mediaSession"))
  /**
   * 4701 is the service's notification id, so this returns the media notification, or null once it
   * is cleared.
   */
  private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4701)
  private fun levels(eq: Equalizer) = (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()).toInt() }
  private fun commands() = js.events.filter { it.first == "jamioRemoteCommand" }.map { it.second }
  /**
   * A started activity that the host is told is resumed, for calls that need a current activity.
   */
  private fun resumedActivity() = Robolectric.buildActivity(Activity::class.java).setup().get().also { js.onHostResume(it) }

  // Runs [calls] while the module's cover loader is held, then lets the loads finish.
  private fun whileCoverLoads(calls: () -> Unit) {
    val loaded = CountDownLatch(1)
    // The executor is held by a task blocked on the latch, so cover loads started in calls queue
    // behind it.
    field<ExecutorService>("executor").execute { loaded.await() }
    calls()
    loaded.countDown()
    // Awaiting an empty task submitted last lets the queued loads run before the assertions read
    // their results.
    field<ExecutorService>("executor").submit {}.get()
  }

  @Test
  fun updateNowPlayingFillsSessionAndNotification() {
    // A 1024 by 768 image, which the session is expected to hold at 512 by 384.
    val cover = File(app.cacheDir, "cover.png").also { ImageIO.write(BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", it) }
    media.updateNowPlaying("Bahar", "Shajarian", "file://" + cover.path, true)
    // Waits for the queued cover load before reading the session.
    field<ExecutorService>("executor").submit {}.get()

    val meta = session().sessionMetadata!!
    assertEquals("Bahar", meta.getString(MediaMetadata.METADATA_KEY_TITLE))
    assertEquals("Shajarian", meta.getString(MediaMetadata.METADATA_KEY_ARTIST))
    assertEquals(PlaybackState.STATE_PLAYING, session().sessionState!!.state)
    val art = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
    // Halving both sides keeps the 4:3 shape.
    assertEquals(512 to 384, art.width to art.height)
    val n = notification()
    assertEquals("Bahar", n.extras.getCharSequence("android.title").toString())
    assertEquals("Shajarian", n.extras.getCharSequence("android.text").toString())
    // Four actions are expected, and action 0 sends "prev", as remoteCommandsReachJs shows.
    assertEquals(4, n.actions.size)

    // A pause with the same cover while that cover still loads stays paused once it arrives.
    val next = File(app.cacheDir, "next.png").also { cover.copyTo(it) }
    whileCoverLoads {
      media.updateNowPlaying("Golnar", "Shajarian", "file://" + next.path, true)
      media.updateNowPlaying("Golnar", "Shajarian", "file://" + next.path, false)
    }
    // When the late cover arrives, it must not bring back the playing state. The session state,
    // the title and the widget's saved flag all follow the last call.
    assertEquals(PlaybackState.STATE_PAUSED, session().sessionState!!.state)
    assertEquals("Golnar", session().sessionMetadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
    assertFalse(app.getSharedPreferences("jamio_widget", 0).getBoolean("isPlaying", true))
  }

  @Test
  fun coverWithAnotherSchemeIsIgnored() {
    media.updateNowPlaying("Bahar", "Shajarian", "ftp://host/cover.png", false)
    // An ftp URL is not kept as the last cover and gives no album art.
    assertNull(field("lastCoverUrl"))
    assertNull(session().sessionMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))
  }

  @Test
  fun updateProgressSetsThePosition() {
    media.updateNowPlaying("Bahar", "Shajarian", null, false)
    media.updateProgress(42_000.0, 215_000.0)
    // The position passes through in milliseconds, and the progress update keeps the paused state
    // set just before.
    assertEquals(42_000L, session().sessionState!!.position)
    assertEquals(PlaybackState.STATE_PAUSED, session().sessionState!!.state)
  }

  @Test
  fun clearNotificationRemovesIt() {
    // Clearing while the cover still loads must leave no notification once the load finishes.
    whileCoverLoads {
      media.updateNowPlaying("Bahar", "Shajarian", "file://" + File(app.cacheDir, "cover.png").path, true)
      media.clearNotification()
    }
    assertNull(notification())
  }

  @Test
  fun remoteCommandsReachJs() {
    media.updateNowPlaying("Bahar", "Shajarian", null, true)
    session().sessionCallback!!.onSkipToNext()
    session().sessionCallback!!.onSeekTo(5000)
    // Action 0 is the previous button. Its broadcast arrives only once the main looper idles.
    notification().actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    // Commands reach JS in call order, and a seek carries its position as "seek:" followed by
    // milliseconds.
    assertEquals(listOf("next", "seek:5000", "prev"), commands())
  }

  @Test
  fun audioEffectsTakeTheirSettings() {
    media.setEqualizerPreset("bass")
    val eq = field<Equalizer>("equalizer")
    assertTrue(eq.enabled)
    // With the shadow's range of -1500 to 1500, these are 0.85, 0.55, 0, -0.15 and 0.1 of the 1500
    // maximum.
    assertEquals(listOf(1275, 825, 0, -225, 150), levels(eq))
    media.setEqualizerBands(JavaOnlyArray.of(0.5, -0.5))
    // Band values scale by the maximum level, so 0.5 gives 750. Bands left out return to 0 instead
    // of keeping the bass preset.
    assertEquals(listOf(750, -750, 0, 0, 0), levels(eq))
    assertTrue(eq.enabled)

    media.setBassBoost(600)
    val bass = field<BassBoost>("bassBoost")
    assertEquals(600, bass.roundedStrength.toInt())
    assertTrue(bass.enabled)

    media.setReverbPreset("largehall")
    val reverb = field<PresetReverb>("presetReverb")
    assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.preset)
    assertTrue(reverb.enabled)
  }

  @Test
  fun effectSettingsStayInRangeAndDisableWhenNeutral() {
    media.setEqualizerBands(JavaOnlyArray.of(3.0, -3.0, 0.2))
    val eq = field<Equalizer>("equalizer")
    // 3.0 and -3.0 clamp to the ends of the range, 0.2 gives 300 (0.2 × 1500), and the bands left
    // out are 0.
    assertEquals(listOf(1500, -1500, 300, 0, 0), levels(eq))
    media.setEqualizerPreset("flat")
    // The flat preset zeroes every band and disables the equalizer.
    assertFalse(eq.enabled)
    assertEquals(listOf(0, 0, 0, 0, 0), levels(eq))
    media.setEqualizerPreset("pop")
    media.setEqualizerBands(JavaOnlyArray.of(0.005, 0.0))
    // 0.005 × 1500 is 7.5, small enough that the equalizer is expected to stay disabled.
    assertFalse(eq.enabled)

    media.setBassBoost(5000)
    val bass = field<BassBoost>("bassBoost")
    // 5000 is clamped to 1000, the top of the platform's bass strength range.
    assertEquals(1000, bass.roundedStrength.toInt())
    media.setBassBoost(-20)
    assertFalse(bass.enabled)

    media.setReverbPreset("plate")
    media.setReverbPreset("cathedral")
    val reverb = field<PresetReverb>("presetReverb")
    // An unknown name after a valid one resets the reverb to no preset and disables it.
    assertEquals(PresetReverb.PRESET_NONE, reverb.preset)
    assertFalse(reverb.enabled)
  }

  @Test
  fun voiceSearchResolvesTheFirstMatch() {
    val activity = resumedActivity()
    val heard = mutableListOf<Any?>()
    media.startVoiceSearch("fa", js.promise("startVoiceSearch", heard))
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
    // The short code "fa" is sent as the locale tag fa-IR.
    assertEquals("fa-IR", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Bahar", "Behar"))
    // The result comes back through the host's activity-result dispatch, with the request code the
    // module used.
    js.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, result)
    // Of the two matches, only the first is resolved.
    assertEquals(listOf<Any?>("Bahar"), heard)
  }

  @Test
  fun voiceSearchWithoutActivityOrResultGivesEmpty() {
    val heard = mutableListOf<Any?>()
    // With no current activity, the promise resolves an empty string instead of rejecting.
    media.startVoiceSearch("en", js.promise("startVoiceSearch", heard))
    val activity = resumedActivity()
    media.startVoiceSearch("en", js.promise("startVoiceSearch", heard))
    // A cancelled result with no data also resolves empty, which gives two empty strings in all.
    js.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(listOf<Any?>("", ""), heard)
  }

  @Test
  fun carBluetoothRouteIsReportedAndEmitted() {
    media.updateNowPlaying("Bahar", "Shajarian", null, true)
    val car = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
    // The port name set here is what the route later reports as its name.
    ReflectionHelpers.setField(car.port, "mName", "My Car Kit")
    shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(car, true)
    // Idling the main looper lets the route event reach JS before it is read.
    shadowOf(Looper.getMainLooper()).idle()
    val emitted = js.events.last { it.first == "jamioAudioRoute" }.second as ReadableMap
    assertEquals("bluetooth", emitted.getString("route"))

    val routes = mutableListOf<Any?>()
    media.getAudioRoute(js.promise("getAudioRoute", routes))
    val route = routes.single() as ReadableMap
    assertEquals("bluetooth", route.getString("route"))
    assertEquals("My Car Kit", route.getString("name"))
    // The A2DP device with this name is expected to be reported as likely a car.
    assertTrue(route.getBoolean("isCarLikely"))
  }

  @Test
  fun keepScreenOnSetsTheWindowFlag() {
    val activity = resumedActivity()
    media.setKeepScreenOn(true)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    media.setKeepScreenOn(false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun appVersionCodeIsTheManifests() {
    val codes = mutableListOf<Any?>()
    media.getAppVersionCode(js.promise("getAppVersionCode", codes))
    assertEquals(listOf<Any?>(1), codes)
  }

  @Test
  fun installApkOpensTheInstallerThroughTheFileProviderOrRejects() {
    val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    val promise = mock(Promise::class.java)
    // A file URL under the cache folder resolves true and starts the installer.
    media.installApk("file://" + apk.path, promise)
    verify(promise).resolve(true)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The cache path becomes a provider URI under its cache root.
    assertEquals("content://ir.symelio.mobile.fileprovider/cache/update.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    // Read permission lets the installer open the content URI. The new-task flag is needed to
    // start an activity from a context that is not an activity.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)

    // FileProvider keeps its roots for the process, so the rejections share this test's folders.
    val missing = mock(Promise::class.java)
    media.installApk(File(app.cacheDir, "none.apk").path, missing)
    verify(missing).reject("ENOENT", "APK file not found")
    val foreign = mock(Promise::class.java)
    // A temp file outside the provider's roots can't be mapped to a URI, so the call rejects with
    // EINSTALL and passes the cause.
    media.installApk(File.createTempFile("foreign", ".apk").path, foreign)
    verify(foreign).reject(matches("EINSTALL"), anyString(), any(Throwable::class.java))
  }
}
