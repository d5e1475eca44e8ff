/*
 * Handles three kinds of notification settings, each stored differently. Foreground display
 * choices are saved locally through Property, remote-push consent is read and written on the
 * server with the session, and local pushes are scheduled as AlarmManager broadcasts. Scheduled
 * notice ids are also saved under push.local, so unregisterAllLocalPushes knows what to cancel.
 * LocalPushReceiver builds and posts the notification when an alarm fires.
 */
package com.galvivo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Property
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's notifications: the player's remote-push consent (kept by the server), whether pushes
 * show while the game is in front, and local pushes scheduled on the device.
 */
object Push {
    /**
     * Property keys. The foreground setting is stored as JSON text, and the local list as a JSON
     * array of notice ids.
     */
    private const val KEY_FOREGROUND = "push.foreground"
    private const val KEY_LOCAL = "push.local"

    class PushSetting(var useForegroundRemotePush: Boolean, var useForegroundLocalPush: Boolean) {
        fun toJSON(): JSONObject = JSONObject().put("useForegroundRemotePush", useForegroundRemotePush).put("useForegroundLocalPush", useForegroundLocalPush)
    }

    class RemotePush {
        var isAgreeNotice = false
        var isAgreeNight = false

        fun toJSON(): JSONObject = JSONObject().put("isAgreeNotice", isAgreeNotice).put("isAgreeNight", isAgreeNight)
    }

    /** A notification shown [after] seconds from now; [noticeID] identifies it. */
    class LocalPush {
        var noticeID = 0
        var title = ""
        var msg = ""
        var after = 0L
        var groupId = ""

        fun toJSON(): JSONObject = JSONObject().put("noticeID", noticeID).put("title", title).put("msg", msg).put("after", after).put("groupId", groupId)
    }

    fun interface PushSettingListener { fun onPushSetting(result: ResultAPI, pushSetting: PushSetting) }

    fun interface RemotePushListener { fun onRemotePush(result: ResultAPI, remotePush: RemotePush?) }

    fun interface LocalPushListener { fun onLocalPush(result: ResultAPI, localPush: LocalPush) }

    fun setForegroundPush(setting: PushSetting, listener: PushSettingListener) {
        Property.INSTANCE.setValue(KEY_FOREGROUND, setting.toJSON().toString())
        listener.onPushSetting(ResultAPI(), setting)
    }

    fun getForegroundPush(listener: PushSettingListener) {
        val saved = Property.INSTANCE.getValue(KEY_FOREGROUND)?.let { JSONObject(it) }
        // Both flags default to true when nothing was saved or when a key is missing from the
        // saved JSON.
        listener.onPushSetting(ResultAPI(), PushSetting(saved?.optBoolean("useForegroundRemotePush", true) ?: true, saved?.optBoolean("useForegroundLocalPush", true) ?: true))
    }

    /** Asks Android to let the game post notifications. */
    fun requestPushPermission() = PlatformHelper.requestUserPermissions(listOf("android.permission.POST_NOTIFICATIONS")) { _, _, _ -> }

    /**
     * Missing fields read as false.
     */
    private fun remote(data: JSONObject) = RemotePush().apply {
        isAgreeNotice = data.optBoolean("isAgreeNotice")
        isAgreeNight = data.optBoolean("isAgreeNight")
    }

    fun getRemotePush(listener: RemotePushListener) = AuthV4Network.post(UrlManager.Push.getRemote, AuthV4.session()) { result, data ->
        listener.onRemotePush(result, if (result.isSuccess) remote(data) else null)
    }

    fun setRemotePush(remotePush: RemotePush, listener: RemotePushListener) =
        AuthV4Network.post(UrlManager.Push.setRemote, AuthV4.session().put("remote_push", remotePush.toJSON())) { result, data ->
            listener.onRemotePush(result, if (result.isSuccess) remote(data) else null)
        }

    private fun alarm(context: Context, noticeId: Int, push: LocalPush? = null): PendingIntent {
        // The action carries the notice id, so each id has its own PendingIntent, and the id is
        // also the request code. Android matches PendingIntents without comparing extras, so the
        // extra-less intent built when cancelling finds the registered one.
        val intent = Intent(context, LocalPushReceiver::class.java).setAction("com.galvivo.push.LOCAL_$noticeId")
        push?.let { intent.putExtra("notice_id", it.noticeID).putExtra("title", it.title).putExtra("msg", it.msg) }
        // FLAG_UPDATE_CURRENT replaces the extras when the same id is registered again.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        return PendingIntent.getBroadcast(context, noticeId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** The notice ids of the local pushes scheduled now. */
    private fun registered(): Set<Int> = Property.INSTANCE.getValue(KEY_LOCAL)?.let { JSONArray(it) }
        ?.let { ids -> (0 until ids.length()).map { ids.getInt(it) }.toSet() } ?: emptySet()

    /**
     * Overwrites the whole saved list, so callers merge with registered() first.
     */
    private fun keep(ids: Collection<Int>) = Property.INSTANCE.setValue(KEY_LOCAL, JSONArray(ids).toString())

    /** Schedules the notification with Android's alarms; it shows even when the game is not running. */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        val context = HiveCoreInitializer.initContext
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // after is in seconds and is turned into milliseconds: after 60 fires at the current time
        // plus 60000 ms. Registering an existing noticeID replaces its alarm instead of adding a
        // second one.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + localPush.after * 1000, alarm(context, localPush.noticeID, localPush))
        // The set keeps each id once. Ids stay recorded after their notification shows, until they
        // are unregistered.
        keep(registered() + localPush.noticeID)
        listener.onLocalPush(ResultAPI(), localPush)
    }

    fun unregisterLocalPush(noticeId: Int) = unregisterLocalPushes(arrayListOf(noticeId))

    fun unregisterLocalPushes(noticeIds: ArrayList<Int>) {
        val context = HiveCoreInitializer.initContext
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        noticeIds.forEach { alarms.cancel(alarm(context, it)) }
        // An id that was never registered cancels no alarm and leaves the saved list unchanged.
        keep(registered() - noticeIds.toSet())
    }

    /**
     * Copies the saved ids first, because unregisterLocalPushes rewrites the saved list while it
     * cancels.
     */
    fun unregisterAllLocalPushes() = unregisterLocalPushes(ArrayList(registered()))

    /** Shows a local push when its alarm goes off. */
    class LocalPushReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add another, so doing it on
                // every alarm keeps the channel present.
                notifications.createNotificationChannel(NotificationChannel("hive_local_push", "Game notices", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val notification = android.app.Notification.Builder(context, "hive_local_push").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("msg")).setAutoCancel(true).build()
            // The notice id is used as the notification id, so a newer push with the same id
            // replaces the one shown. A missing extra falls back to 0.
            notifications.notify(intent.getIntExtra("notice_id", 0), notification)
        }
    }
}
