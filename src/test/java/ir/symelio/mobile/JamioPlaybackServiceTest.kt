/*
 * Follows the playback service through one cycle of play, pause and clear. The service is built
 * from the intent that the module's playing update started.
 */
package ir.symelio.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class JamioPlaybackServiceTest {
  @Test
  fun playbackHoldsTheForegroundUntilCleared() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val media = JsHost(RuntimeEnvironment.getApplication()).loadModule()
    media.updateNowPlaying("Bahar", "Shajarian", null, true)
    val service = Robolectric.buildService(JamioPlaybackService::class.java, app.nextStartedService)
      .create().startCommand(0, 1).get()
    val foreground = shadowOf(service)
    assertEquals(4701, foreground.lastForegroundNotificationId)
    assertEquals("Bahar", foreground.lastForegroundNotification.extras.getCharSequence("android.title").toString())
    assertFalse(foreground.isForegroundStopped)

    media.updateNowPlaying("Bahar", "Shajarian", null, false)
    // The pause sends a new start intent. Feeding it in detaches the foreground and leaves the
    // notification in place.
    service.onStartCommand(app.nextStartedService, 0, 2)
    assertTrue(foreground.isForegroundStopped)
    assertFalse(foreground.notificationShouldRemoved)

    media.clearNotification()
    // Clearing stops the service, not only the notification.
    assertEquals(JamioPlaybackService::class.java.name, app.nextStoppedService.component!!.className)
  }
}
