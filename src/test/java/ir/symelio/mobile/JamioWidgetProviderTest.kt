/*
 * Checks the home-screen widget against the module. A widget placed through Robolectric's widget
 * manager shows idle text, follows now-playing updates and a clear, and its buttons send commands
 * to the JS host.
 */
package ir.symelio.mobile

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class JamioWidgetProviderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsHost(app)
  private val media = js.loadModule()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * Creating the widget runs the provider's onUpdate, which shows the idle title while nothing is
   * stored.
   */
  private val id = widgets.createWidget(JamioWidgetProvider::class.java, R.layout.jamio_widget)

  private fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()

  @Test
  fun widgetShowsIdleThenNowPlayingThenIdle() {
    assertEquals("جامیو موزیک", text(R.id.widget_title))
    media.updateNowPlaying("Bahar", "Shajarian", null, true)
    assertEquals("Bahar", text(R.id.widget_title))
    assertEquals("Shajarian", text(R.id.widget_artist))
    val toggle = widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_toggle)!!
    // While playing, the toggle shows the pause icon, the action it will take.
    assertEquals(android.R.drawable.ic_media_pause, shadowOf(toggle.drawable).createdFromResId)

    media.clearNotification()
    assertEquals("جامیو موزیک", text(R.id.widget_title))
    assertEquals("برای پخش لمس کنید", text(R.id.widget_artist))
  }

  @Test
  fun widgetButtonReachesJs() {
    widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_next)!!.performClick()
    // The click's broadcast reaches the provider only when the main looper idles.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("jamioRemoteCommand" to "next", js.events.last())
  }
}
