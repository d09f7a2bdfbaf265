/*
 * Drives the home-screen widget from a small preferences store. saveState writes the title, artist
 * and play state, then pushes fresh views to every placed widget. onUpdate rebuilds the views from
 * the stored values, or from the idle text when nothing is stored. buildViews fills one layout and
 * wires its three buttons to broadcasts back to this provider, and onReceive hands the command
 * string on to JamioMediaModule. The cover is never stored, so refreshes driven by the system show
 * the placeholder.
 */
package ir.symelio.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews

/** The home-screen widget: shows the saved now-playing state and sends its buttons to JS. */
class JamioWidgetProvider : AppWidgetProvider() {

  companion object {
    private const val PREFS = "jamio_widget"
    private const val ACTION_COMMAND = "ir.symelio.mobile.WIDGET_COMMAND"
    private const val EXTRA_COMMAND = "command"
    private const val IDLE_TITLE = "جامیو موزیک"
    private const val IDLE_ARTIST = "برای پخش لمس کنید"

    fun saveState(context: Context, title: String, artist: String, isPlaying: Boolean, cover: Bitmap? = null) {
      // apply writes in the background. The views below take the arguments directly, so they don't
      // wait for the write.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("title", title)
        .putString("artist", artist)
        .putBoolean("isPlaying", isPlaying)
        .apply()
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, JamioWidgetProvider::class.java))
      // With no widget placed, the store is still written, so a widget added later shows this
      // state through onUpdate.
      if (ids.isNotEmpty()) manager.updateAppWidget(ids, buildViews(context, title, artist, isPlaying, cover))
    }

    private fun buildViews(context: Context, title: String, artist: String, isPlaying: Boolean, cover: Bitmap?): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.jamio_widget)
      views.setTextViewText(R.id.widget_title, title)
      views.setTextViewText(R.id.widget_artist, artist)
      views.setImageViewResource(
        R.id.widget_toggle,
        if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
      )
      if (cover != null) {
        views.setImageViewBitmap(R.id.widget_cover, cover)
      } else {
        views.setImageViewResource(R.id.widget_cover, R.drawable.jamio_cover_placeholder)
      }
      // Distinct request codes keep the three broadcasts apart. PendingIntent matching ignores
      // extras, so with one shared code FLAG_UPDATE_CURRENT would leave every button sending the
      // last command, "next".
      views.setOnClickPendingIntent(R.id.widget_prev, commandIntent(context, "prev", 1))
      views.setOnClickPendingIntent(R.id.widget_toggle, commandIntent(context, "toggle", 2))
      views.setOnClickPendingIntent(R.id.widget_next, commandIntent(context, "next", 3))
      return views
    }

    private fun commandIntent(context: Context, cmd: String, reqCode: Int): PendingIntent {
      val intent = Intent(context, JamioWidgetProvider::class.java)
        .setAction(ACTION_COMMAND)
        .putExtra(EXTRA_COMMAND, cmd)
      return PendingIntent.getBroadcast(
        context,
        reqCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    appWidgetManager.updateAppWidget(
      appWidgetIds,
      buildViews(
        context,
        prefs.getString("title", null) ?: IDLE_TITLE,
        prefs.getString("artist", null) ?: IDLE_ARTIST,
        prefs.getBoolean("isPlaying", false),
        null,
      ),
    )
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == ACTION_COMMAND) {
      intent.getStringExtra(EXTRA_COMMAND)?.let { JamioMediaModule.dispatchExternalCommand(it) }
    } else {
      // Other actions, such as the system's widget update, go to the base class, which dispatches
      // them to onUpdate.
      super.onReceive(context, intent)
    }
  }
}
