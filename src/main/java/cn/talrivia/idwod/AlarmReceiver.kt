/*
 * Turns an alarm broadcast into a notification showing the intent's title and description extras,
 * creating the high-importance alarm channel first on Android 8 and later, where a notification
 * without a channel is not shown.
 */
package cn.talrivia.idwod

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

// 闹钟到点时收到 addAlarm 设置的 title 和 description，以通知提醒用户
class AlarmReceiver : BroadcastReceiver() {
    private val CHANNEL_ID = "alarm"

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "闹钟", NotificationManager.IMPORTANCE_HIGH)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("description"))
            .setAutoCancel(true)
            .build()
        // The id is the current time in milliseconds narrowed to an Int, so alarms fired at
        // different moments post separate notifications rather than replacing one another.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
