package cn.talrivia.idwod

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar

class MainActivity : FlutterActivity() {
    private val TAG = "XiaoAiInteraction"
    private val CHANNEL = "com.talrivia.channel/interact"
    private val packageName = "cn.talrivia.idwod"
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(BluetoothCallBlockerPlugin())
        flutterEngine.plugins.add(BluetoothHfpPlugin())
        flutterEngine.plugins.add(AudioRoutingPlugin())


        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            Log.i(TAG, "调用android 原始方法： " + call.method)
            when (call.method) {
                "launchApp" -> {
                    val packageName = call.argument<String>("packageName")
                    val success = handleLaunchApp(packageName)
                    result.success(success)
                }

                "getInstalledApps" -> {
                    val appList = getInstalledApps()
                    result.success(appList)
                }
                "startAssistant" -> {
                    startVoiceAssistant()
                    result.success(null)
                }
                "bringAppToForeground" -> {
                    bringAppToForeground()
                    result.success(null)
                }

                "launchXiaoAi" -> {
                    val success = launchXiaoAiApp()
                    result.success(success)
                }

                "startXiaoAiConversationWithCommand" -> {
                    val command = call.argument<String>("command") ?: ""
                    val success = startXiaoAiConversationWithCommand(command)
                    result.success(success)
                }
                "getConnectedDevices" -> {
                    val connectedDevices = getPairedDevices()
                    result.success(connectedDevices)
                }
                "launchCalculator" -> {
                    launchCalculator()
                    result.success(null)
                }
                "addAlarm" -> handleAddAlarm(call, result)
                "deleteAlarm" -> handleDeleteAlarm(call, result)
                "openPermissionsList" -> {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    startActivity(intent)
                    result.success(true)
                }
                "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations())
                "requestIgnoreBatteryOptimizations" -> result.success(requestIgnoreBatteryOptimizations())
                "isAppInForeground" -> result.success(isAppInForeground())
                "openBatterySettings" -> {openBatterySettings()
                    result.success(true)}
                "createFloatingWindow" -> {
                    createFloatingWindow()
                    result.success(true)
                }
                "checkBackgroundPopupPermission" -> {
                    val isGranted = checkBackgroundPopupPermission()
                    result.success(isGranted)
                }

                "openBackgroundPopupSetting" -> {
                    openBackgroundPopupSetting()
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun createFloatingWindow() {
        val params = WindowManager.LayoutParams(
            10,
            10,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.START or Gravity.TOP
            x = 0
            y = 0
        }
        val view = TextView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(view, params)
    }

    private fun openBatterySettings() {
        val appName = try {
            applicationInfo.loadLabel(packageManager)?.toString() ?: packageName
        } catch (_: Exception) {
            packageName
        }

        val candidates = listOf(
            // MIUI 隐藏应用配置
            Intent().setComponent(ComponentName(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
            )).apply {
                putExtra("package_name", packageName)
                putExtra("package_label", appName)
            },
            // MIUI 自启动管理
            Intent().setComponent(ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )),
            // HUAWEI 启动管理
            Intent().setComponent(ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )),
            Intent().setComponent(ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
            )),
            // OPPO 启动管理 / 电池
            Intent().setComponent(ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )),
            Intent().setComponent(ComponentName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
            )),
            // vivo 后台管理 / 白名单
            Intent().setComponent(ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
            )),
            Intent().setComponent(ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            ))
        )

        var started = false
        for (intent in candidates) {
            if (started) break
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(intent)
                    started = true
                } catch (_: Exception) {

                }
            }
        }


        if (!started) {
            val batteryOptimizationIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            batteryOptimizationIntent.data = Uri.parse("package:$packageName")
            started = tryStart(batteryOptimizationIntent)
        }
        if (!started) {
            val powerUsageIntent = Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL")
            powerUsageIntent.data = Uri.parse("package:$packageName")
            if (!tryStart(powerUsageIntent)) {
                val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                appDetailsIntent.data = Uri.parse("package:$packageName")
                tryStart(appDetailsIntent)
            }
        }
    }

    private fun tryStart(intent: Intent): Boolean {
        if (intent.resolveActivity(packageManager) == null) {
            return false
        }
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun checkBackgroundPopupPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    private fun openBackgroundPopupSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    private fun handleLaunchApp(packageName: String?): Boolean {
        Log.i(TAG, "handleLaunchApp: 进入方法，参数 packageName=" + packageName)
        if (packageName.isNullOrEmpty()) {
            Log.w(TAG, "handleLaunchApp: 包名为空，直接返回失败")
            return false
        }

        val installed = isAppInstalled(packageName)
        Log.i(TAG, "handleLaunchApp: 应用安装检查，installed=" + installed)
        if (!installed) {
            Log.w(TAG, "handleLaunchApp: 未安装，package=" + packageName)
            return false
        }

        return try {
            Log.i(TAG, "handleLaunchApp: 获取启动Intent")
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                Log.i(TAG, "handleLaunchApp: 成功获取Intent，标准化 Action/Category 与 Flags")
                // 标准化 Action/Category 并设置启动 Flags
                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                startActivity(intent)
                Log.i(TAG, "handleLaunchApp: 已调用 startActivity，返回成功")
                true
            } else {
                // getLaunchIntentForPackage 返回 null 时，使用 queryIntentActivities 回退
                Log.w(TAG, "handleLaunchApp: getLaunchIntentForPackage 返回 null，尝试使用 queryIntentActivities 回退方案")
                val query = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setPackage(packageName)
                }
                val resolves = packageManager.queryIntentActivities(query, 0)
                if (resolves.isEmpty()) {
                    Log.e(TAG, "handleLaunchApp: 未找到可启动的 LAUNCHER Activity，package=" + packageName)
                    return false
                }
                val ai = resolves[0].activityInfo
                val component = ComponentName(ai.packageName, ai.name)
                val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setPackage(packageName)
                    setComponent(component)
                    addFlags(
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                }
                Log.i(TAG, "handleLaunchApp: 使用回退 ComponentName=" + component.flattenToShortString() + " 启动")
                startActivity(launchIntent)
                Log.i(TAG, "handleLaunchApp: 回退方案启动成功")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleLaunchApp: 启动异常 ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }

    // 辅助方法：检查应用是否安装
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // 获取已安装应用列表
    private fun getInstalledApps(): List<Map<String, String>> {
        val installedApps = packageManager.getInstalledPackages(0)
        val appList = mutableListOf<Map<String, String>>()
        for (app in installedApps) {
            val appName = app.applicationInfo?.loadLabel(packageManager)?.toString() ?: "未知应用"
            val packageName = app.packageName
            appList.add(mapOf("appName" to appName, "packageName" to packageName))
        }
        return appList
    }

    private fun startVoiceAssistant() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出指令")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            startActivity(intent)
        } catch (_: Exception) {
            val fallback = Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            startActivity(fallback)
        }
    }

    private fun launchCalculator(): Boolean {
        val calculatorPackages = arrayOf(
            "com.android.calculator2",
            "com.google.android.calculator",
            "com.miui.calculator",
            "com.huawei.calculator"
        )

        for (pkg in calculatorPackages) {
            try {
                val launchIntent = packageManager.getLaunchIntentForPackage(pkg)
                if (launchIntent != null) {
                    startActivity(launchIntent)
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false

        for (process in appProcesses) {
            if (process.processName == packageName &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return true
            }
        }
        return false
    }

    private fun bringAppToForeground() {
        Log.i(TAG, "调用android 原始方法：bringAppToForeground ")
        val intent = packageManager.getLaunchIntentForPackage(packageName)  // 获取应用启动Intent
        if (intent != null) {
            Log.e(TAG, "设置组件为MainActivity（确保启动的是当前Activity）")
            // 确保启动的是当前Activity的实例（若有多个Activity可指定组件）
            intent.component = ComponentName(this, MainActivity::class.java)
            intent.flags = 0
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or            // 若已在栈顶则不重启
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT  // 将现有实例移到前台
            )
            intent.removeCategory(Intent.CATEGORY_LAUNCHER)  // 移除LAUNCHER类别（避免作为新应用启动）
            try {
                startActivity(intent)  // 发送Intent触发Activity启动
                Log.i(TAG, "成功发送激活Intent")

            } catch (e: Exception) {
                Log.e(TAG, "启动Activity失败: ${e.message}")

            }
        } else {

            Log.e(TAG, "无法获取启动Intent，包名可能错误")
        }
    }

    // 获取已配对的蓝牙设备
    private fun getPairedDevices(): List<Map<String, String>> {
        val deviceList = mutableListOf<Map<String, String>>()
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter == null) {
            // 设备不支持蓝牙
            return deviceList
        }

        if (!bluetoothAdapter.isEnabled) {
            // 蓝牙未开启
            return deviceList
        }

        // 获取已配对的设备列表
        val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices

        // 按设备类型标注描述
        for (device in pairedDevices) {
            val typeDescription = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典蓝牙"
                BluetoothDevice.DEVICE_TYPE_LE -> "BLE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "双模蓝牙"
                else -> "未知"
            }

            deviceList.add(
                mapOf(
                    "name" to (device.name ?: "未知设备"),
                    "address" to device.address,
                    "type" to typeDescription
                )
            )
        }

        return deviceList
    }

    private fun launchXiaoAiApp(): Boolean {
        return startXiaoAiWithIntent(null)
    }

    private fun startXiaoAiConversationWithCommand(command: String): Boolean {
        Log.i(TAG, "送指令到小爱同学: $command")
        val xiaoAiIntent = Intent().apply {
            action = "android.intent.action.VOICE_COMMAND"
            setPackage("com.miui.voiceassist")
            putExtra("command", command)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return startXiaoAiWithIntent(xiaoAiIntent)
    }

    private fun startXiaoAiWithIntent(customIntent: Intent?): Boolean {
        val packageNames = arrayOf(
            "com.miui.voiceassist"
        )

        for (packageName in packageNames) {
            try {
                packageManager.getPackageInfo(packageName, 0)

                val launchIntent = customIntent ?: packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    launchIntent.`package` = packageName
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(launchIntent)
                    Log.i(TAG, "成功启动小爱同学: $packageName")
                    return true
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "未找到应用: $packageName")
            } catch (e: Exception) {
                Log.e(TAG, "启动失败: ${e.message}")
            }
        }

        return false
    }

    private fun handleAddAlarm(call: MethodCall, result: MethodChannel.Result) {
        try {
            val id = call.argument<Number>("id")!!.toInt()
            val year = call.argument<Number>("year")!!.toInt()
            val month = call.argument<Number>("month")!!.toInt()
            val day = call.argument<Number>("day")!!.toInt()
            val hour = call.argument<Number>("hour")!!.toInt()
            val minute = call.argument<Number>("minute")!!.toInt()
            val title = call.argument<String>("title")!!
            val description = call.argument<String>("description")!!

            val calendar = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month - 1)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, AlarmReceiver::class.java).apply {
                putExtra("title", title)
                putExtra("description", description)
            }

            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )

            result.success(true)
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(false)
        }
    }

    private fun handleDeleteAlarm(call: MethodCall, result: MethodChannel.Result) {
        try {
            val id = call.argument<Number>("id")!!.toInt()
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, AlarmReceiver::class.java)

            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()

            result.success(true)
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(false)
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun requestIgnoreBatteryOptimizations(): Boolean {
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { startActivity(it) }
        return true
    }


}
