/*
 * Bridges a React Native player to Android media services: JS calls updateNowPlaying and
 * updateProgress, which set up a notification channel, a MediaSession, an audio-device callback
 * and a broadcast receiver on first use, then publish playback state, metadata and a media-style
 * notification. Session callbacks, notification actions and the becoming-noisy broadcast flow back
 * to JS as jamioRemoteCommand events, and output-device changes as jamioAudioRoute events. Cover
 * art is decoded on one background thread behind a generation counter, so only the newest cover is
 * posted. Other methods drive audio effects on session 0, voice search, screen wake, version
 * lookup and APK install, and invalidate tears it all down.
 */
package ir.symelio.mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothA2dp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the session, the effects, the receiver and the device callback for its lifetime. Most setup
 * waits for the first updateNowPlaying call, so updateProgress does nothing before it.
 */
class JamioMediaModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  /**
   * Action strings here must match both the PendingIntents built in actionIntent and the
   * receiver's IntentFilter.
   */
  companion object {
    private const val CHANNEL_ID = "jamio_playback"
    /**
     * The same id is used by notify and cancel, so each post replaces the previous notification
     * instead of stacking a new one.
     */
    private const val NOTIF_ID = 4701
    /**
     * Must match the request code checked in onActivityResult, or voice results are ignored and
     * the promise never resolves.
     */
    private const val VOICE_REQ_CODE = 4709
    private const val ACTION_PREV = "ir.symelio.mobile.ACTION_PREV"
    private const val ACTION_TOGGLE = "ir.symelio.mobile.ACTION_TOGGLE"
    private const val ACTION_NEXT = "ir.symelio.mobile.ACTION_NEXT"

    /**
     * Points at the newest module instance so code outside the bridge can reach it; invalidate
     * clears it only while it still points at itself.
     */
    @Volatile
    private var activeInstance: JamioMediaModule? = null

    /** Forward a command originated outside the JS layer. */
    fun dispatchExternalCommand(cmd: String) {
      // Does nothing when no instance is alive, so callers need no null check.
      activeInstance?.emitCommand(cmd)
    }
  }

  private var mediaSession: MediaSession? = null
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Generation counter for cover loads: every change of cover bumps it, and a background load
   * whose captured value no longer matches drops its result.
   */
  private val coverGen = AtomicLong(0)
  @Volatile private var lastCoverUrl: String? = null
  @Volatile private var lastBitmap: Bitmap? = null
  /**
   * Written by postNotification and read by updateProgress, so progress updates keep the last
   * posted play/pause state.
   */
  @Volatile private var lastPlayingState = false
  /**
   * Latest title, artist and playing flag, read by the background cover task so a late bitmap is
   * posted with current text rather than the text from when the load began.
   */
  @Volatile private var lastNowPlaying = Triple("", "", false)
  private var receiverRegistered = false
  /**
   * Starts at -1 until the first updateProgress call; postNotification passes it to the session as
   * is.
   */
  private var lastPositionMs = -1L
  private var lastDurationMs = 0L
  private var askedNotifPermission = false

  private var equalizer: Equalizer? = null
  private var bassBoost: BassBoost? = null
  private var presetReverb: PresetReverb? = null

  private var voicePromise: Promise? = null

  private var audioDeviceCallback: AudioDeviceCallback? = null

  init {
    activeInstance = this
    reactCtx.addActivityEventListener(object : BaseActivityEventListener() {
      // This listener sees every activity result, so it filters on VOICE_REQ_CODE first.
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VOICE_REQ_CODE) return
        val promise = voicePromise
        // Clears the field before resolving so a second result for the same request cannot resolve
        // a promise twice.
        voicePromise = null
        if (promise == null) return
        // Cancelled or empty recognition resolves with an empty string rather than rejecting, so
        // JS always gets a string.
        val speechResult = if (resultCode == Activity.RESULT_OK && data != null) {
          val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
          matches?.firstOrNull() ?: ""
        } else ""
        promise.resolve(speechResult)
      }
    })
  }

  override fun getName(): String = "JamioMedia"

  private fun emitCommand(cmd: String) {
    // Events are dropped while no React instance is active, since the emitter cannot be reached
    // then.
    if (!reactCtx.hasActiveReactInstance()) return
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("jamioRemoteCommand", cmd)
  }

  private fun ensureInitialized() {
    // The permission is requested at most once per module instance; the flag is set before the
    // check, so a missing activity means no retry later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !askedNotifPermission) {
      askedNotifPermission = true
      if (reactCtx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        currentActivity?.requestPermissions(
          arrayOf(Manifest.permission.POST_NOTIFICATIONS),
          4710,
        )
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Creating a channel is skipped once one with this id exists, so repeated calls are cheap.
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        val channel = NotificationChannel(
          CHANNEL_ID,
          "پخش موسیقی جامیو",
          NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        nm.createNotificationChannel(channel)
      }
    }

    if (mediaSession == null) {
      val session = MediaSession(reactCtx, "SymeLioSession")
      session.setCallback(object : MediaSession.Callback() {
        override fun onPlay() { emitCommand("play") }
        override fun onPause() { emitCommand("pause") }
        // Stop is reported to JS as pause, so JS gets no separate stop command.
        override fun onStop() { emitCommand("pause") }
        override fun onSkipToNext() { emitCommand("next") }
        override fun onSkipToPrevious() { emitCommand("prev") }
        // Seek arrives as one string, for example seek:30000 for 30 seconds, which JS must split
        // on the colon.
        override fun onSeekTo(pos: Long) { emitCommand("seek:" + pos) }
      })
      session.isActive = true
      mediaSession = session
    }

    if (audioDeviceCallback == null) {
      val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val cb = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) { emitAudioRoute() }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) { emitAudioRoute() }
      }
      audioDeviceCallback = cb
      // Callbacks run on the main looper; each add or remove re-reads the full route and emits it.
      am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
    }

    if (!receiverRegistered) {
      val filter = IntentFilter().apply {
        addAction(ACTION_PREV)
        addAction(ACTION_TOGGLE)
        addAction(ACTION_NEXT)
        addAction("ir.symelio.mobile.LIKE")
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        addAction(Intent.ACTION_HEADSET_PLUG)
        addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
      }
      // From API 33, runtime receivers must declare export status; not exported limits delivery to
      // broadcasts from this app and the system.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactCtx.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        reactCtx.registerReceiver(actionReceiver, filter)
      }
      receiverRegistered = true
    }
  }

  /**
   * Builds the broadcast behind a notification button; setPackage makes it explicit to this app so
   * the not-exported receiver accepts it. FLAG_IMMUTABLE is needed on API 31 and later, and each
   * action gets its own request code from 1 to 4.
   */
  private fun actionIntent(action: String, reqCode: Int): PendingIntent {
    val intent = Intent(action).setPackage(reactCtx.packageName)
    return PendingIntent.getBroadcast(
      reactCtx,
      reqCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  // Decode the cover and scale it down to at most 512px on its longer side.
  private fun decodeCoverBitmap(rawUrl: String): Bitmap? {
    // Any failure while opening or decoding, including timeouts, unreadable content or a null
    // path, yields null instead of throwing.
    val bmp = try {
      when {
        rawUrl.startsWith("file://") -> {
          val path = Uri.parse(rawUrl).path ?: return null
          BitmapFactory.decodeFile(path)
        }
        rawUrl.startsWith("content://") ->
          reactCtx.contentResolver.openInputStream(Uri.parse(rawUrl))
            ?.use { BitmapFactory.decodeStream(it) }
        rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> {
          // Five-second connect and read timeouts bound how long the single executor thread can be
          // held by one cover.
          val conn = URL(rawUrl).openConnection().apply {
            connectTimeout = 5000
            readTimeout = 5000
          }
          conn.getInputStream().use { BitmapFactory.decodeStream(it) }
        }
        else -> null
      }
    } catch (_: Throwable) {
      null
    } ?: return null
    val maxDim = 512
    val w = bmp.width
    val h = bmp.height
    if (w <= maxDim && h <= maxDim) return bmp
    // Scales by the longer side and keeps aspect ratio, for example 2000 by 1000 gives a scale of
    // 0.256 and a 512 by 256 bitmap; coerceAtLeast keeps a very thin image at least 1 pixel wide.
    val scale = maxDim.toFloat() / maxOf(w, h)
    return Bitmap.createScaledBitmap(
      bmp,
      (w * scale).toInt().coerceAtLeast(1),
      (h * scale).toInt().coerceAtLeast(1),
      true,
    )
  }

  // ── Notification + widget state ──

  @ReactMethod
  fun updateNowPlaying(title: String, artist: String, coverUrl: String?, isPlaying: Boolean) {
    // Lazily performs all one-time setup, so this is the call that makes the session exist.
    ensureInitialized()
    lastNowPlaying = Triple(title, artist, isPlaying)
    JamioWidgetProvider.saveState(reactCtx, title, artist, isPlaying)
    // Only the four supported schemes are kept; anything else, blank or null is treated as having
    // no cover.
    val url = coverUrl?.trim()?.takeIf {
      it.startsWith("http://") || it.startsWith("https://") ||
        it.startsWith("file://") || it.startsWith("content://")
    }
    if (url == null) {
      // Bumping the generation here makes any load still in flight discard its result.
      coverGen.incrementAndGet()
      lastCoverUrl = null
      lastBitmap = null
    } else if (url != lastCoverUrl) {
      lastCoverUrl = url
      lastBitmap = null
      val g = coverGen.incrementAndGet()
      // Load the new cover in the background; drop it if a newer cover arrived meanwhile,
      // and post it with the latest title, artist and playing state.
      executor.execute {
        val bmp = decodeCoverBitmap(url)
        // Checks both the generation and the URL, so a load is also dropped after
        // clearNotification resets lastCoverUrl.
        if (coverGen.get() != g || url != lastCoverUrl) return@execute
        lastBitmap = bmp
        val (nowTitle, nowArtist, nowPlaying) = lastNowPlaying
        JamioWidgetProvider.saveState(reactCtx, nowTitle, nowArtist, nowPlaying, bmp)
        postNotification(nowTitle, nowArtist, nowPlaying, bmp)
      }
    }
    // Posts at once with whatever bitmap is cached, which is null while a new cover is loading;
    // the background task posts again once it decodes.
    postNotification(title, artist, isPlaying, lastBitmap)
  }

  @ReactMethod
  fun updateProgress(positionMs: Double, durationMs: Double) {
    // No-op until ensureInitialized has created the session.
    val session = mediaSession ?: return
    // Position and duration arrive from JS as doubles and are truncated to whole milliseconds,
    // with negatives clamped to 0.
    lastPositionMs = positionMs.toLong().coerceAtLeast(0L)
    lastDurationMs = durationMs.toLong().coerceAtLeast(0L)
    session.setPlaybackState(
      PlaybackState.Builder()
        .setActions(
          PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_SEEK_TO,
        )
        .setState(
          if (lastPlayingState) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
          lastPositionMs,
          1.0f,
        )
        .build(),
    )
  }

  /**
   * Publishes state, metadata and the notification together from the given values; it runs both on
   * the calling thread and on the cover executor.
   */
  private fun postNotification(title: String, artist: String, isPlaying: Boolean, art: Bitmap?) {
    val session = mediaSession ?: return
    lastPlayingState = isPlaying

    session.setPlaybackState(
      PlaybackState.Builder()
        .setActions(
          PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_SEEK_TO,
        )
        .setState(
          if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
          lastPositionMs,
          1.0f,
        )
        .build(),
    )

    // Duration comes from the last updateProgress, so it only shows in metadata on the first post
    // after a positive duration was reported.
    val metaBuilder = MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
    if (lastDurationMs > 0) {
      metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, lastDurationMs)
    }
    if (art != null) {
      metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
    }
    session.setMetadata(metaBuilder.build())

    // Tapping the notification opens the app's launcher activity; if none is found the
    // notification simply has no content intent.
    val launchIntent = reactCtx.packageManager.getLaunchIntentForPackage(reactCtx.packageName)
    val contentPending = launchIntent?.let {
      PendingIntent.getActivity(
        reactCtx,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(reactCtx, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(reactCtx)
    }
    builder.setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(artist)
      .setOngoing(isPlaying)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setStyle(
        Notification.MediaStyle()
          .setMediaSession(session.sessionToken)
          .setShowActionsInCompactView(0, 1, 2),
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.ic_media_previous,
          "قبلی",
          actionIntent(ACTION_PREV, 1),
        ).build(),
      )
      .addAction(
        Notification.Action.Builder(
          if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
          if (isPlaying) "توقف" else "پخش",
          actionIntent(ACTION_TOGGLE, 2),
        ).build(),
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.ic_media_next,
          "بعدی",
          actionIntent(ACTION_NEXT, 3),
        ).build(),
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.btn_star_big_on,
          "علاقه\u200cمندی",
          actionIntent("ir.symelio.mobile.LIKE", 4),
        ).build(),
      )
    if (art != null) builder.setLargeIcon(art)
    if (contentPending != null) builder.setContentIntent(contentPending)

    val notification = builder.build()
    // The notification is handed to the playback service and also posted directly under the same
    // id.
    JamioPlaybackService.startOrUpdate(reactCtx, notification, isPlaying)
    val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(NOTIF_ID, notification)
  }

  // ── Audio DSP / EQ ──

  @ReactMethod
  fun setEqualizerPreset(preset: String) {
    // Any failure, such as a device without a hardware equalizer, is swallowed so JS calls never
    // throw.
    try {
      if (equalizer == null) {
        // Created once on audio session 0 with priority 0 and reused by both equalizer methods.
        equalizer = Equalizer(0, 0)
      }
      val eq = equalizer!!
      // Flat disables the equalizer; every other name, unknown ones included, enables it, and
      // unknown names use all-zero gains.
      val enabled = preset != "flat"
      eq.enabled = enabled

      val bands = eq.numberOfBands.toInt()
      if (bands <= 0) return

      // Band levels are in millibels; the range is read from the device because it differs between
      // devices.
      val levelRange = eq.bandLevelRange
      val minLevel = levelRange[0]
      val maxLevel = levelRange[1]

      // 5-band gain factors (-1.0 to 1.0); extra bands reuse the last factor
      val factors = when (preset) {
        "flat" -> floatArrayOf(0f, 0f, 0f, 0f, 0f)
        "bass" -> floatArrayOf(0.85f, 0.55f, 0.0f, -0.15f, 0.1f)
        "vocal" -> floatArrayOf(-0.3f, -0.1f, 0.65f, 0.55f, 0.2f)
        "pop" -> floatArrayOf(-0.15f, 0.35f, 0.55f, 0.4f, -0.1f)
        "classic" -> floatArrayOf(0.45f, 0.25f, -0.1f, 0.3f, 0.5f)
        else -> floatArrayOf(0f, 0f, 0f, 0f, 0f)
      }

      for (i in 0 until bands) {
        // Bands beyond the fifth reuse the last factor, for example band 6 of 6 takes index 4.
        val factor = factors[i.coerceAtMost(factors.size - 1)]
        // Positive factors scale against the maximum and negative ones against the minimum, so -1
        // to 1 spans the full range; with a range of -1500 to 1500, 0.85 gives 1275 and -0.3 gives
        // -450.
        val gain = if (factor >= 0) {
          (factor * maxLevel).toInt()
        } else {
          (factor * -minLevel).toInt()
        }
        val safeGain = gain.coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort()
        eq.setBandLevel(i.toShort(), safeGain)
      }
    } catch (e: Throwable) {
      // Hardware Equalizer unsupported or failed to load on this device.
    }
  }

  @ReactMethod
  fun setEqualizerBands(bandsArray: ReadableArray) {
    try {
      if (equalizer == null) {
        equalizer = Equalizer(0, 0)
      }
      val eq = equalizer!!
      val bands = eq.numberOfBands.toInt()
      if (bands <= 0) return

      val levelRange = eq.bandLevelRange
      val minLevel = levelRange[0]
      val maxLevel = levelRange[1]

      var anyNonZero = false
      val arraySize = bandsArray.size()

      for (i in 0 until bands) {
        // Bands beyond the supplied array are set to 0, and values outside -1 to 1 are clamped
        // first.
        val value = if (i < arraySize) {
          bandsArray.getDouble(i).toFloat().coerceIn(-1.0f, 1.0f)
        } else {
          0f
        }
        // Values within 0.01 of zero count as flat, so an array of tiny values leaves the
        // equalizer disabled.
        if (Math.abs(value) > 0.01f) anyNonZero = true

        val gain = if (value >= 0) {
          (value * maxLevel).toInt()
        } else {
          (value * -minLevel).toInt()
        }
        val safeGain = gain.coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort()
        eq.setBandLevel(i.toShort(), safeGain)
      }

      // Enable the equalizer only if any band is non-zero
      eq.enabled = anyNonZero
    } catch (e: Throwable) {
      // Hardware Equalizer failed
    }
  }

  @ReactMethod
  fun setBassBoost(strength: Int) {
    try {
      if (bassBoost == null) {
        bassBoost = BassBoost(0, 0)
      }
      val bb = bassBoost!!
      // BassBoost strength runs from 0 to 1000; 0 disables the effect.
      val safeStrength = strength.coerceIn(0, 1000)
      bb.enabled = safeStrength > 0
      // Where the device reports no strength control, only the enabled flag changes.
      if (bb.strengthSupported) {
        bb.setStrength(safeStrength.toShort())
      }
    } catch (e: Throwable) {
      // Bass Boost unsupported
    }
  }

  @ReactMethod
  fun startVoiceSearch(lang: String, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.resolve("")
      return
    }
    try {
      // A voice search already pending is resolved with an empty string, so its caller is not left
      // waiting when a new search replaces it.
      if (voicePromise != null) {
        voicePromise?.resolve("")
      }
      voicePromise = promise

      // Only fa selects Persian; every other value falls back to US English.
      val shouldUseFa = lang == "fa"
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (shouldUseFa) "fa-IR" else "en-US")
        putExtra(
          RecognizerIntent.EXTRA_PROMPT,
          if (shouldUseFa) "نام آهنگ یا خواننده را بگویید..." else "Say a song or artist..."
        )
      }
      activity.startActivityForResult(intent, VOICE_REQ_CODE)
    } catch (e: Throwable) {
      // If the recognizer cannot start, for example when no speech activity exists, the stored
      // promise is cleared and resolved empty.
      voicePromise = null
      promise.resolve("")
    }
  }

  // ── Audio route detection ──

  private fun detectAudioRouteMap(): WritableMap {
    val result = Arguments.createMap()
    val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    var route = "speaker"
    var name = "اسپیکر گوشی"
    var carLikely = false

    // A Bluetooth output wins whenever present and ends the loop; a wired output only replaces the
    // speaker default, and a Bluetooth device met later still overrides it.
    for (dev in outputs) {
      val type = dev.type
      if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER
      ) {
        route = "bluetooth"
        // A blank product name falls back to a fixed label.
        val rawName = dev.productName?.toString()?.trim().orEmpty()
        name = if (rawName.isNotEmpty()) rawName else "بلوتوث"
        // Locale.ROOT keeps lowercasing independent of the device language before matching.
        val lowerName = name.lowercase(Locale.ROOT)
        // Car detection is a substring check against a fixed list of name fragments, so a device
        // whose name contains any of them counts as car-likely.
        if (listOf("car", "auto", "sync", "uconnect", "mbux", "bmw", "audi", "kia", "hyundai",
            "toyota", "mazda", "handsfree", "bt-").any { lowerName.contains(it) }) {
          carLikely = true
        }
        break
      } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_AUX_LINE ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET
      ) {
        route = "wired"
        name = "کابل AUX / هدفون"
      }
    }

    result.putString("route", route)
    result.putString("name", name)
    result.putBoolean("isCarLikely", carLikely)
    return result
  }

  private fun emitAudioRoute() {
    if (!reactCtx.hasActiveReactInstance()) return
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("jamioAudioRoute", detectAudioRouteMap())
  }

  @ReactMethod
  fun getAudioRoute(promise: Promise) {
    try {
      promise.resolve(detectAudioRouteMap())
    } catch (e: Throwable) {
      promise.resolve(null)
    }
  }

  // ── Screen-on / Reverb ──

  @ReactMethod
  fun setKeepScreenOn(enabled: Boolean) {
    val activity = currentActivity ?: return
    // Window flags have to be changed on the UI thread, hence the hop.
    activity.runOnUiThread {
      try {
        if (enabled) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      } catch (e: Throwable) {
        // Failed to set window flags
      }
    }
  }

  @ReactMethod
  fun setReverbPreset(preset: String) {
    try {
      if (presetReverb == null) {
        presetReverb = PresetReverb(0, 0)
      }
      val rv = presetReverb!!

      // Unknown names map to PRESET_NONE, which also disables the reverb.
      val p = when (preset) {
        "smallroom" -> PresetReverb.PRESET_SMALLROOM
        "mediumhall" -> PresetReverb.PRESET_MEDIUMHALL
        "largehall" -> PresetReverb.PRESET_LARGEHALL
        "plate" -> PresetReverb.PRESET_PLATE
        else -> PresetReverb.PRESET_NONE
      }
      rv.setPreset(p)
      rv.enabled = p != PresetReverb.PRESET_NONE
    } catch (e: Throwable) {
      // Reverb unsupported
    }
  }

  @ReactMethod
  fun clearNotification() {
    // Clearing the URL makes any cover load in flight discard its result and forces the next cover
    // to be reloaded.
    lastCoverUrl = null
    // Resets the widget to fixed idle text with playback stopped.
    JamioWidgetProvider.saveState(
      reactCtx,
      "جامیو موزیک",
      "برای پخش لمس کنید",
      false,
    )
    JamioPlaybackService.stop(reactCtx)
    val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(NOTIF_ID)
  }

  @ReactMethod
  fun getAppVersionCode(promise: Promise) {
    try {
      val pInfo = reactCtx.packageManager.getPackageInfo(reactCtx.packageName, 0)
      val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // longVersionCode is cut to an Int, which keeps only its low 32 bits; on failure the
        // method resolves 0.
        pInfo.longVersionCode.toInt()
      } else {
        @Suppress("DEPRECATION")
        pInfo.versionCode
      }
      promise.resolve(code)
    } catch (e: Throwable) {
      promise.resolve(0)
    }
  }

  @ReactMethod
  fun installApk(fileUriOrPath: String, promise: Promise) {
    try {
      // Accepts a plain path or a file URI; other URI schemes are used as a literal path and fail
      // the exists check.
      val rawPath = fileUriOrPath.removePrefix("file://")
      val file = File(rawPath)
      if (!file.exists()) {
        promise.reject("ENOENT", "APK file not found")
        return
      }

      // getUriForFile throws if no FileProvider with this authority covers the file, and that ends
      // up in the EINSTALL rejection.
      val apkUri = FileProvider.getUriForFile(
        reactCtx,
        "${reactCtx.packageName}.fileprovider",
        file
      )

      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactCtx.startActivity(intent)
      // Resolves once the installer has been launched, not once the install finishes.
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.reject("EINSTALL", e.message ?: "Failed to launch APK installer", e)
    }
  }

  private val actionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Only the four notification actions and the becoming-noisy broadcast map to a command; any
      // other action returns without emitting.
      val cmd = when (intent?.action) {
        ACTION_PREV -> "prev"
        ACTION_TOGGLE -> "toggle"
        ACTION_NEXT -> "next"
        "ir.symelio.mobile.LIKE" -> "like"
        // Becoming noisy fires when audio is about to move to the speaker, for example when
        // headphones are unplugged, and is sent to JS as pause.
        AudioManager.ACTION_AUDIO_BECOMING_NOISY -> "pause"
        else -> return
      }
      emitCommand(cmd)
    }
  }

  override fun invalidate() {
    super.invalidate()
    if (activeInstance === this) activeInstance = null
    JamioPlaybackService.stop(reactCtx)
    // shutdownNow also interrupts a cover load in progress, and this executor accepts no work
    // afterwards.
    executor.shutdownNow()
    if (receiverRegistered) {
      try {
        // Unregistering can throw if the receiver is already gone, so it is guarded and the flag
        // is reset either way.
        reactCtx.unregisterReceiver(actionReceiver)
      } catch (_: Throwable) {
        // Receiver already unregistered.
      }
      receiverRegistered = false
    }

    try {
      // Each effect is released in its own guard, so one failure does not stop the others from
      // being released and cleared.
      equalizer?.release()
    } catch (_: Throwable) {}
    equalizer = null

    try {
      bassBoost?.release()
    } catch (_: Throwable) {}
    bassBoost = null

    try {
      presetReverb?.release()
    } catch (_: Throwable) {}
    presetReverb = null

    audioDeviceCallback?.let {
      try {
        val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.unregisterAudioDeviceCallback(it)
      } catch (_: Throwable) {}
    }
    audioDeviceCallback = null

    // The session is released last, after the receiver and device callback that could emit
    // commands are gone.
    mediaSession?.release()
    mediaSession = null
  }
}
