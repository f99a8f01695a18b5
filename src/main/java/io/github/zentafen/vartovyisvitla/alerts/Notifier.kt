/*
 * Builds and posts alert notifications on the channels defined by Channel. Each one is first
 * offered to Quiet unless the caller asks otherwise. If notifications are not allowed, it is
 * skipped and a warning goes to Journal. A tap opens PostActivity when a post id is given, and
 * otherwise opens MainActivity with the location id and a tomorrow flag. createChannels registers
 * one system channel for each Channel entry, and show posts on those channel ids.
 */
package io.github.zentafen.vartovyisvitla.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.R
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.PostActivity

private const val TAG = "Notifier"

/**
 * Сповіщення. Заголовок — «Локація · що трапилось», якщо не задано свій.
 *
 * Якщо сповіщення забирає `Quiet`, тут воно не показується. Тап по сповіщенню відкриває
 * додаток у потрібній локації, на сьогодні або завтра, або допис.
 */
object Notifier {

    /**
     * show puts EXTRA_LOCATION and EXTRA_TOMORROW on the MainActivity intent.
     */
    const val EXTRA_LOCATION = "location"
    const val EXTRA_TOMORROW = "tomorrow"
    const val EXTRA_ADD = "add_location"

    /**
     * Creating a channel whose id already exists does not reset the user's settings for that
     * channel.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        Channel.entries.forEach { channel ->
            manager.createNotificationChannel(NotificationChannel(channel.id, channel.title, channel.importance))
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-level
     * notifications switch decides the result there.
     */
    fun allowed(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun show(
        context: Context,
        channel: Channel,
        location: Location,
        title: String,
        body: String,
        heading: String? = null,
        evenIfQuiet: Boolean = false, // показати, не питаючи Quiet
        post: String? = null, // id допису; тап тоді відкриває PostActivity
    ) {
        // Quiet is asked before the permission check, so a notification that Quiet takes is never
        // checked for permission and never logged here.
        if (!evenIfQuiet && Quiet.takes(context, channel, location, title, body, heading, post)) return
        if (!allowed(context)) {
            Journal.warn(TAG, "not shown, notifications are off: [${channel.id}] ${title}")
            return
        }
        // The tomorrow view is chosen by the channel or by this exact title. A tomorrow schedule
        // sent on another channel therefore still opens on tomorrow.
        val tomorrow = channel == Channel.TOMORROW || title == "Графік на завтра"
        val intent = if (post != null) {
            PostActivity.intent(context, post)
        } else {
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_LOCATION, location.id)
                .putExtra(EXTRA_TOMORROW, tomorrow)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // The request code keeps pending intents apart per post, or per location and day. For
        // example, "a" and "a:tomorrow" hash differently, so FLAG_UPDATE_CURRENT only replaces the
        // extras of the same target.
        val pending = PendingIntent.getActivity(
            context,
            (post ?: location.id + if (tomorrow) ":tomorrow" else "").hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The collapsed view shows only the first line of the body, while BigTextStyle shows the
        // whole body when the notification is expanded.
        val notification = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ic_stat_bolt)
            .setContentTitle(heading ?: "${location.name} · $title")
            .setContentText(body.lineSequence().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(if (channel == Channel.REMINDERS) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_STATUS)
            .build()

        try {
            // The id is built from channel and location, so a newer alert of the same kind for the
            // same location replaces the earlier one instead of stacking. A SecurityException can
            // still come here if the permission is withdrawn between the check and the post.
            NotificationManagerCompat.from(context).notify((channel.id + ":" + location.id).hashCode(), notification)
            Journal.info(TAG, "shown [${channel.id}] ${location.name}: $title")
        } catch (denied: SecurityException) {
            Journal.error(TAG, "the system refused the notification", denied)
        }
    }
}
