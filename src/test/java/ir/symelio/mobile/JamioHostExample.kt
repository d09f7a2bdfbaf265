/*
 * Drives the module the way the JS side would, in a Robolectric run. It loads the module through
 * the package, sends a playing track and its progress, and asks for the audio route and version
 * code through promises that print their result. Last, it prints the title, text and action count
 * of each posted notification.
 */
package ir.symelio.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Example: calls the module as the app's JS does. Run with `mvn test -Dtest=JamioHostExample`. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class JamioHostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val js = JsHost(app)
    val media = js.loadModule()
    media.updateNowPlaying("Bahar", "Homayoun Shajarian", null, true)
    // Position and duration are in milliseconds: 42 s into a 215 s track.
    media.updateProgress(42_000.0, 215_000.0)
    media.getAudioRoute(js.promise("getAudioRoute"))
    media.getAppVersionCode(js.promise("getAppVersionCode"))
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (n in shadowOf(nm).allNotifications) {
      println("Notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}, ${n.actions.size} actions")
    }
  }
}
