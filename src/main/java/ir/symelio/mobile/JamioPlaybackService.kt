/*
 * Runs media playback as a foreground service. Callers put the notification and the play state
 * into a start intent through startOrUpdate, which they call again on every change. Each start
 * command puts that notification in the foreground and detaches it again when playback is paused.
 * stop ends the service.
 */
package ir.symelio.mobile

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Holds playback in the foreground with the module's media notification. */
class JamioPlaybackService : Service() {

  companion object {
    private const val NOTIF_ID = 4701
    private const val EXTRA_NOTIFICATION = "notification"
    private const val EXTRA_PLAYING = "isPlaying"

    fun startOrUpdate(context: Context, notification: Notification, isPlaying: Boolean) {
      val intent = Intent(context, JamioPlaybackService::class.java)
        .putExtra(EXTRA_NOTIFICATION, notification)
        .putExtra(EXTRA_PLAYING, isPlaying)
      // From Android 8 a background app has to use startForegroundService, and the service it
      // starts must then call startForeground soon after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, JamioPlaybackService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An intent that carries no notification returns without entering the foreground.
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    @Suppress("DEPRECATION")
    val notification = intent?.getParcelableExtra<Notification>(EXTRA_NOTIFICATION)
      ?: return START_NOT_STICKY
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(NOTIF_ID, notification)
    }
    // Paused: leave the foreground but keep the notification, so that it can be dismissed.
    if (!intent.getBooleanExtra(EXTRA_PLAYING, false)) stopForeground(STOP_FOREGROUND_DETACH)
    return START_NOT_STICKY
  }
}
