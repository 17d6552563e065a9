package com.cynotro.alfred.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.net.Briefing
import com.cynotro.alfred.update.UpdateManifest

/**
 * Posts OS notifications so agent questions reach you in the pull-down shade even when
 * the app is closed.
 *
 * All posts are best-effort and permission-gated: without POST_NOTIFICATIONS, or
 * if the user turned notifications off, [canPost] is false and nothing is posted.
 */
object Notifier {

    /** Channel for reply alerts, created with default importance. */
    const val CHANNEL_ID = "alfred-replies"

    /** Id of the single burst-summary notification. */
    const val SUMMARY_NOTIFICATION_ID = 1

    /** "It is waiting" alerts use their own [UPDATE_CHANNEL_ID] channel. */
    const val UPDATE_CHANNEL_ID = "alfred-updates"

    /**
     * Also the request code of the install PendingIntent. It stays distinct from
     * SUMMARY_NOTIFICATION_ID and below ID_OFFSET.
     */
    const val UPDATE_NOTIFICATION_ID = 2

    /** Notification id = briefing id, offset so it can't collide with the fixed ids above. */
    private const val ID_OFFSET = 1000

    /**
     * Briefing 42 maps to 1042. The same value is the notification id and the PendingIntent
     * request code, so cancel and openIntent find the alert that post created.
     */
    fun notificationId(briefingId: Int): Int = ID_OFFSET + briefingId

    /** Idempotent — creating an existing channel is a no-op, so this runs safely each post/sync. */
    fun ensureChannel(context: Context) {
        // Android fixes a channel's importance when the channel is first created. Later calls only
        // update the name and description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notif_channel_description)
            setShowBadge(true)
        }
        manager(context).createNotificationChannel(channel)
    }

    /** POST_NOTIFICATIONS granted AND notifications enabled for the app. */
    fun canPost(context: Context): Boolean = hasPermission(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Whether the POST_NOTIFICATIONS runtime permission is granted.
     *
     * Exposed separately from [canPost] so a denied permission can be told apart from
     * notifications being disabled for the app.
     */
    fun hasPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Posts an alert for [briefing]. Returns whether it actually posted. */
    fun post(context: Context, briefing: Briefing): Boolean {
        // Checked before the channel is created, so a blocked post leaves no side effects.
        if (!canPost(context)) return false
        ensureChannel(context)

        val title = briefing.project ?: context.getString(R.string.notif_title_default)
        // setOnlyAlertOnce lets a repost of the same briefing update the shade silently instead of
        // sounding again.
        val notification = base(context)
            .setContentTitle(title)
            .setContentText(briefing.content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(briefing.content))
            .setContentIntent(openIntent(context, briefing.id, briefing.url, briefing.todoId))
            .setOnlyAlertOnce(true)
            .build()

        // Reposting the same briefing replaces its notification rather than stacking a second one.
        manager(context).notify(notificationId(briefing.id), notification)
        return true
    }

    /**
     * Folds a backlog burst into one summary line. Returns whether it posted. A non-positive
     * [count] is a no-op.
     */
    fun postSummary(context: Context, count: Int): Boolean {
        if (!canPost(context) || count <= 0) return false
        ensureChannel(context)

        // count is passed twice: once to pick the plural form, once as the format argument.
        val text = context.resources
            .getQuantityString(R.plurals.notif_summary, count, count)
        // Briefing id 0 with no url, so tapping opens MainActivity without a specific briefing
        // url.
        val notification = base(context)
            .setContentTitle(context.getString(R.string.notif_title_default))
            .setContentText(text)
            .setContentIntent(openIntent(context, 0, null))
            .build()

        // The summary id is fixed, so a later burst replaces the earlier summary.
        manager(context).notify(SUMMARY_NOTIFICATION_ID, notification)
        return true
    }

    /**
     * The "it is waiting" alert for a newer app build. Tapping it opens MainActivity with
     * the install action (see [installIntent]).
     * Best-effort and permission-gated like the reply alerts. Returns whether it posted.
     */
    fun postUpdate(context: Context, manifest: UpdateManifest): Boolean {
        if (!canPost(context)) return false
        ensureUpdateChannel(context)

        val size = manifest.sizeLabel()
        // When sizeLabel() is null, the text has no size suffix.
        val text = context.getString(R.string.notif_update_text) + (size?.let { " · $it" } ?: "")
        val builder = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            // Distinct category from the reply alerts.
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentTitle(context.getString(R.string.notif_update_title, manifest.versionName))
            .setContentText(text)
        // Blank or missing notes leave the plain one-line text. Otherwise the expanded view shows
        // the text followed by the notes.
        manifest.notes?.takeIf { it.isNotBlank() }?.let {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText("$text\n\n$it"))
        }

        // The id is fixed, so an alert for a newer build replaces the older one.
        manager(context).notify(
            UPDATE_NOTIFICATION_ID,
            builder
                .setContentIntent(installIntent(context, manifest))
                .build(),
        )
        return true
    }

    /** Clears the "it is waiting" alert. */
    fun cancelUpdate(context: Context) {
        manager(context).cancel(UPDATE_NOTIFICATION_ID)
    }

    /** Idempotent, default-importance channel for "it is waiting" alerts, without a badge. */
    fun ensureUpdateChannel(context: Context) {
        val channel = NotificationChannel(
            UPDATE_CHANNEL_ID,
            context.getString(R.string.notif_update_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notif_update_channel_description)
            setShowBadge(false)
        }
        manager(context).createNotificationChannel(channel)
    }

    /** Opens MainActivity with the install action + manifest version, so it starts the update flow. */
    fun installIntent(context: Context, manifest: UpdateManifest): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_INSTALL_UPDATE
            // SINGLE_TOP plus CLEAR_TOP reuses an existing MainActivity, which gets the intent
            // through onNewIntent instead of a second instance being stacked.
            flags = (
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            putExtra(MainActivity.EXTRA_UPDATE_VERSION_CODE, manifest.versionCode)
        }
        // FLAG_UPDATE_CURRENT swaps in the latest extras for this request code, so the newest
        // versionCode wins. Recent Android requires a mutability flag.
        return PendingIntent.getActivity(
            context,
            UPDATE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun cancel(context: Context, briefingId: Int) {
        manager(context).cancel(notificationId(briefingId))
    }

    /** Clears every notification this app has posted, including the update alert. */
    fun cancelAll(context: Context) {
        // Clears every notification this app posted: replies, the summary and the update alert.
        manager(context).cancelAll()
    }

    private fun base(context: Context): NotificationCompat.Builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)

    /**
     * Deep-link intent opening MainActivity for a briefing, carrying its id plus the optional
     * url and a positive todo id.
     */
    fun openIntent(context: Context, briefingId: Int, url: String?, todoId: Int? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_BRIEFING
            flags = (
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("com.example.alfred.extra.BRIEFING_ID", briefingId)
            // The url extra is omitted entirely when url is null.
            url?.let { putExtra(MainActivity.EXTRA_BRIEFING_URL, it) }
            if (todoId != null && todoId > 0) putExtra(MainActivity.EXTRA_TODO_ID, todoId)
        }
        // A request code per briefing keeps each alert's PendingIntent from overwriting another
        // alert's extras.
        return PendingIntent.getActivity(
            context,
            notificationId(briefingId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun manager(context: Context): NotificationManager = context.applicationContext.getSystemService(NotificationManager::class.java)
}
