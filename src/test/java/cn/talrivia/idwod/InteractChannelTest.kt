/*
 * Exercises the interact channel: launching other apps and voice assistants, listing installed
 * apps and paired Bluetooth devices, bringing the app forward and drawing an overlay, scheduling
 * and deleting alarms that end in AlarmReceiver notifications, and opening battery and permission
 * settings. Each test prepares Robolectric's package manager, system services or settings, sends
 * calls, then checks the answer and the intents the app started, taken one at a time from the
 * started-activity queue.
 */
package cn.talrivia.idwod

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Calendar

class InteractChannelTest : AppTest() {
    private val channel = "com.talrivia.channel/interact"

    /**
     * Installs packageName under label with one launcher activity named packageName.Main, so a
     * launch intent for the package resolves to that activity.
     */
    private fun install(packageName: String, label: String = packageName) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Local epoch milliseconds for the given wall-clock minute with seconds and milliseconds
     * zeroed; month is 1-based and lowered by one because Calendar counts months from 0, so month
     * 3 becomes index 2.
     */
    private fun millis(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test
    fun launchesAnInstalledAppOrTheCalculator() {
        install("com.example.notes")
        assertAnswer("success", true, send(channel, "launchApp", "packageName" to "com.example.notes"))
        val intent = startedIntent()!!
        assertEquals(ComponentName("com.example.notes", "com.example.notes.Main"), intent.component)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // Masking with flags checks that all three launch flags are set without ruling out others.
        assertEquals(flags, intent.flags and flags)

        install("com.android.calculator2")
        // launchCalculator answers null and starts the installed calculator package.
        assertAnswer("success", null, send(channel, "launchCalculator"))
        assertEquals("com.android.calculator2", startedIntent()!!.component!!.packageName)
    }

    @Test
    fun launchAppFailsWithoutAnInstalledPackage() {
        // An empty or uninstalled package name answers false and starts nothing.
        assertAnswer("success", false, send(channel, "launchApp", "packageName" to ""))
        assertAnswer("success", false, send(channel, "launchApp", "packageName" to "com.example.missing"))
        assertNull(startedIntent())
    }

    @Test
    fun listsInstalledApps() {
        install("com.example.notes", "Notes")
        val apps = send(channel, "getInstalledApps").value as List<*>
        assertTrue(apps.contains(mapOf("appName" to "Notes", "packageName" to "com.example.notes")))
        // The app itself is listed too, under its own package and label.
        assertTrue(apps.contains(mapOf("appName" to "idwod", "packageName" to "cn.talrivia.idwod")))
    }

    @Test
    fun startsTheVoiceAssistant() {
        assertAnswer("success", null, send(channel, "startAssistant"))
        val speech = startedIntent()!!
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        assertEquals("请说出指令", speech.getStringExtra(RecognizerIntent.EXTRA_PROMPT))

        // Before its package is installed launchXiaoAi answers false; once installed it answers
        // true and targets that package.
        assertAnswer("success", false, send(channel, "launchXiaoAi"))
        install("com.miui.voiceassist")
        assertAnswer("success", true, send(channel, "launchXiaoAi"))
        assertEquals("com.miui.voiceassist", startedIntent()!!.`package`)
        // The command argument goes into the command extra of a VOICE_COMMAND intent.
        assertAnswer("success", true, send(channel, "startXiaoAiConversationWithCommand", "command" to "开灯"))
        val command = startedIntent()!!
        assertEquals("android.intent.action.VOICE_COMMAND", command.action)
        assertEquals("开灯", command.getStringExtra("command"))
    }

    @Test
    fun bringsTheAppForwardAndShowsAnOverlay() {
        assertAnswer("success", null, send(channel, "bringAppToForeground"))
        val intent = startedIntent()!!
        assertEquals(ComponentName(app, MainActivity::class.java), intent.component)
        // REORDER_TO_FRONT moves an existing MainActivity forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // The app's process is listed with an importance other than IMPORTANCE_FOREGROUND, so the
        // check answers false until it is set to foreground.
        val process = ActivityManager.RunningAppProcessInfo().apply { processName = "cn.talrivia.idwod"; importance = 400 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        assertAnswer("success", false, send(channel, "isAppInForeground"))
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        assertAnswer("success", true, send(channel, "isAppInForeground"))

        // With overlay permission granted the popup check answers true and createFloatingWindow
        // can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        assertAnswer("success", true, send(channel, "checkBackgroundPopupPermission"))
        assertAnswer("success", true, send(channel, "createFloatingWindow"))
        // A TextView among the views held by the activity's window manager shows the floating
        // window was added.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java)).views
        assertTrue(windows.any { it is TextView })

        assertAnswer("success", null, send(channel, "openBackgroundPopupSetting"))
        // The popup setting is opened for this package through a package: URI.
        assertEquals("package:cn.talrivia.idwod", startedIntent()!!.dataString)
    }

    @Test
    fun listsPairedDevicesOnlyWithBluetoothOn() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Headset")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // With Bluetooth off the bonded device is not listed, so the answer is an empty list.
        assertAnswer("success", emptyList<Any>(), send(channel, "getConnectedDevices"))
        shadowOf(adapter).setEnabled(true)
        // Each device is a map of name, address and a type label; a classic device gets the
        // classic label.
        val expected = listOf(mapOf("name" to "Headset", "address" to "00:11:22:33:44:55", "type" to "经典蓝牙"))
        assertAnswer("success", expected, send(channel, "getConnectedDevices"))
    }

    @Test
    fun alarmFiresANotification() {
        val alarm = arrayOf("id" to 7, "year" to 2099, "month" to 3, "day" to 4, "hour" to 8, "minute" to 30,
            "title" to "起床", "description" to "八点半")
        assertAnswer("success", true, send(channel, "addAlarm", *alarm))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val scheduled = alarms.peekNextScheduledAlarm()!!
        // The alarm fires at the local wall-clock minute built from the same fields.
        assertEquals(millis(2099, 3, 4, 8, 30), scheduled.triggerAtMs)

        alarms.fireAlarm(scheduled)
        // Firing only queues the broadcast; idling runs AlarmReceiver so its notification is
        // posted, and single() below also checks exactly one was.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("起床", shadowOf(notification).contentTitle)
        assertEquals("八点半", shadowOf(notification).contentText)
    }

    @Test
    fun alarmRulesAndDeletion() {
        val past = arrayOf("id" to 8, "year" to 2020, "month" to 1, "day" to 1, "hour" to 8, "minute" to 0,
            "title" to "t", "description" to "d")
        // Without description the call answers false and schedules nothing, though every other
        // field is set.
        assertAnswer("success", false, send(channel, "addAlarm", *past.dropLast(1).toTypedArray()))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        assertAnswer("success", true, send(channel, "addAlarm", *past))
        // With every field present a time already past is not refused: the alarm moves to the same
        // hour and minute on the following day.
        assertEquals(millis(2020, 1, 2, 8, 0), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // deleteAlarm cancels by the id the alarm was added with.
        assertAnswer("success", true, send(channel, "deleteAlarm", "id" to 8))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun batteryAndPermissionSettings() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("cn.talrivia.idwod", true)
        assertAnswer("success", true, send(channel, "isIgnoringBatteryOptimizations"))

        assertAnswer("success", true, send(channel, "requestIgnoreBatteryOptimizations"))
        val request = startedIntent()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The exemption request names this app through a package: URI.
        assertEquals("package:cn.talrivia.idwod", request.dataString)

        assertAnswer("success", true, send(channel, "openPermissionsList"))
        val permissions = startedIntent()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.action)
        assertEquals("cn.talrivia.idwod", permissions.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        assertAnswer("success", true, send(channel, "openBatterySettings"))
        // Robolectric accepts any started intent by default, so the first target, carrying a
        // package_name extra, is the one started.
        assertEquals("cn.talrivia.idwod", startedIntent()!!.getStringExtra("package_name"))
        // Without the vendors' settings apps, it falls back to the framework's battery page.
        shadowOf(app).checkActivities(true)
        val usage = "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL"
        val settings = ComponentName("com.android.settings", "com.android.settings.Usage")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        // A settings activity for VIEW_ADVANCED_POWER_USAGE_DETAIL with a package: URI, so this
        // fallback resolves.
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(usage).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        assertAnswer("success", true, send(channel, "openBatterySettings"))
        assertEquals(usage, startedIntent()!!.action)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method name the channel does not know answers notImplemented.
        assertAnswer("notImplemented", null, send(channel, "noSuchMethod"))
    }
}
